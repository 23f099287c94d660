/* Part of the CircleDialog stand-in (see CircleDialog.java). */
package com.mylhyl.circledialog.callback;

import com.mylhyl.circledialog.params.ItemsParams;

public abstract class ConfigItems {
    public abstract void onConfig(ItemsParams params);
}
