/*
 * Styles the button of a circle dialog opened from the language picker, taking its text colour
 * from a resource and sizing its text at 18 sp.
 */
package com.zalnera.waiyutu.activity;

import cn.zalnera.AppUtils;

import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.params.ButtonParams;

class CarrotUnionButtonConfig implements ConfigButton {
    final CarrotUnionActivity.AttachAdapter.AddLanguageListener.LanguagePicker parentRef;

    CarrotUnionButtonConfig(CarrotUnionActivity.AttachAdapter.AddLanguageListener.LanguagePicker picker) {
        this.parentRef = picker;
    }

    @Override // com.mylhyl.circledialog.callback.ConfigButton
    public void onConfig(ButtonParams params) {
        // The activity is reached through the picker, its itemsOwner and then dialogOwner, so each
        // link in that chain must be non-null here.
        params.textColor = this.parentRef.itemsOwner.dialogOwner.activity.getResources().getColor(2131034223);
        // spToPx turns 18 sp into pixels using the dialog owner's context.
        params.textSize = AppUtils.spToPx(this.parentRef.itemsOwner.dialogOwner.context, 18.0f);
    }
}
