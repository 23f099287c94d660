/* Stand-in for CircleDialog's TitleParams (not served): what configure callbacks may set. */
package com.mylhyl.circledialog.params;

public class TitleParams {
    public int textColor = 0xFF333333;
    public int textSize = 18;
}
