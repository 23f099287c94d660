/* Part of the CircleDialog stand-in (see CircleDialog.java): the style values a config sets. */
package com.mylhyl.circledialog.params;

public class ButtonParams {
    public int textColor;
    public int textSize;
    public int height;
    public int backgroundColor;
}
