/*
 * Styles a circle dialog's subtitle as a strip of height 1 filled with a color resource. It
 * reaches the activity's resources through the dialog listener's outer-of-outer chain.
 */
package com.zalnera.waiyutu.activity;

import com.mylhyl.circledialog.callback.ConfigSubTitle;
import com.mylhyl.circledialog.params.SubTitleParams;

class CarrotSubTitleConfig implements ConfigSubTitle {
    final CarrotUnionActivity.AttachAdapter.ItemClickListener.DialogClickListener parent;

    CarrotSubTitleConfig(CarrotUnionActivity.AttachAdapter.ItemClickListener.DialogClickListener owner) {
        this.parent = owner;
    }

    @Override
    public void onConfig(SubTitleParams params) {
        params.height = 1;
        params.backgroundColor = this.parent.outer.outer.activity.getResources().getColor(2131034138);
    }
}
