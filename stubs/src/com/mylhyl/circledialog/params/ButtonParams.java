/* Stand-in for CircleDialog's ButtonParams (not served): what configure callbacks may set. */
package com.mylhyl.circledialog.params;

public class ButtonParams {
    public int textColor = 0xFF007AFF;
    public int textSize = 16;
}
