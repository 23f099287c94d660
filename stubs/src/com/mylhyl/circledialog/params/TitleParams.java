/* Stand-in for CircleDialog (not served): the title settings a ConfigX callback may change. */
package com.mylhyl.circledialog.params;

public class TitleParams {
    public int textColor;
    /** Text size in pixels; 0 keeps the dialog's own. */
    public int textSize;
    public int backgroundColor;
    /** Height in pixels; 0 keeps the dialog's own. */
    public int height;
}
