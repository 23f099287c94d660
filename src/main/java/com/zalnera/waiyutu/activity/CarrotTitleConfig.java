/*
 * Styles a circle dialog's title with a color resource and a 14sp size converted to pixels. The
 * resources and context come from the DialogClickListener's outer-of-outer chain.
 */
package com.zalnera.waiyutu.activity;

import com.mylhyl.circledialog.callback.ConfigTitle;
import com.mylhyl.circledialog.params.TitleParams;

import cn.zalnera.AppUtils;

class CarrotTitleConfig implements ConfigTitle {
    final CarrotUnionActivity.AttachAdapter.ItemClickListener.DialogClickListener parent;

    CarrotTitleConfig(CarrotUnionActivity.AttachAdapter.ItemClickListener.DialogClickListener owner) {
        this.parent = owner;
    }

    @Override
    public void onConfig(TitleParams params) {
        params.textColor = parent.outer.outer.activity.getResources().getColor(2131034176);
        params.textSize = AppUtils.spToPx(this.parent.outer.outer.context, 14f);
    }
}
