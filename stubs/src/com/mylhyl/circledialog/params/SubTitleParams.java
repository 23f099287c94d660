/* Stand-in for CircleDialog's SubTitleParams (not served): what configure callbacks may set. */
package com.mylhyl.circledialog.params;

public class SubTitleParams {
    public int height;
    public int backgroundColor = 0xFFDDDDDD;
}
