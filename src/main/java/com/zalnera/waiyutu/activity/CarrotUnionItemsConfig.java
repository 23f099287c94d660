/*
 * Styles the item rows of the language picker dialog with a text colour from a resource and an 18
 * sp text size.
 */
package com.zalnera.waiyutu.activity;

import cn.zalnera.AppUtils;

import com.mylhyl.circledialog.callback.ConfigItems;
import com.mylhyl.circledialog.params.ItemsParams;

class CarrotUnionItemsConfig implements ConfigItems {
    final CarrotUnionActivity.AttachAdapter.AddLanguageListener.LanguagePicker parentRef;

    CarrotUnionItemsConfig(CarrotUnionActivity.AttachAdapter.AddLanguageListener.LanguagePicker picker) {
        this.parentRef = picker;
    }

    @Override // com.mylhyl.circledialog.callback.ConfigItems
    public void onConfig(ItemsParams params) {
        // The activity is reached through the picker, itemsOwner and dialogOwner chain, so each
        // link must be non-null when the dialog is configured.
        params.textColor = this.parentRef.itemsOwner.dialogOwner.activity.getResources().getColor(2131034223);
        // The 18 sp size is converted to pixels with the dialog owner's context.
        params.textSize = AppUtils.spToPx(this.parentRef.itemsOwner.dialogOwner.context, 18.0f);
    }
}
