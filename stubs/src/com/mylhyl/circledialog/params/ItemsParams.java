/* Stand-in for CircleDialog's ItemsParams (not served): what configure callbacks may set. */
package com.mylhyl.circledialog.params;

public class ItemsParams {
    public int textColor = 0xFF007AFF;
    public int textSize = 16;
}
