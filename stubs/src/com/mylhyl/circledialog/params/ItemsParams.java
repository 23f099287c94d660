/* Stand-in for CircleDialog (not served): the item list settings a ConfigItems callback may change. */
package com.mylhyl.circledialog.params;

public class ItemsParams {
    /** The items as given to setItems. */
    public Object items;
    public int textColor;
    /** Text size in pixels; 0 keeps the dialog's own. */
    public int textSize;
    /** Divider height in pixels. */
    public int dividerHeight;
}
