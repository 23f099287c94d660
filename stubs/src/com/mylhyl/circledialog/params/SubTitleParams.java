/* Stand-in for CircleDialog (not served): the subtitle settings a ConfigX callback may change. */
package com.mylhyl.circledialog.params;

public class SubTitleParams {
    public int textColor;
    /** Text size in pixels; 0 keeps the dialog's own. */
    public int textSize;
    public int height;
    public int backgroundColor;
}
