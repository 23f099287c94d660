/* Part of the CircleDialog stand-in (see CircleDialog.java). */
package com.mylhyl.circledialog.callback;

import com.mylhyl.circledialog.params.SubTitleParams;

public abstract class ConfigSubTitle {
    public abstract void onConfig(SubTitleParams params);
}
