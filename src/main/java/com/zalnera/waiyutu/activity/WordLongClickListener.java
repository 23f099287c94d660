/*
 * On a long press of a blank, shows the activity's edit popup above the pressed view and records
 * that field's tag and text as the selection.
 */
package com.zalnera.waiyutu.activity;

import android.view.View;

import cn.zalnera.AppUtils;

import com.zalnera.waiyutu.views.MyEditText;

class WordLongClickListener implements View.OnLongClickListener {
    final CourseDetailActivity activity;
    final MyEditText inputField;

    WordLongClickListener(CourseDetailActivity activity, MyEditText inputField) {
        this.activity = activity;
        this.inputField = inputField;
    }

    @Override // android.view.View.OnLongClickListener
    public boolean onLongClick(View view) {
        // The popup is built on first use; if initEditPopup leaves it null, nothing is shown.
        if (this.activity.editPopup == null) {
            CourseDetailActivity.initEditPopup(this.activity);
        }
        if (this.activity.editPopup != null && !this.activity.editPopup.isShowing()) {
            // The y offset of minus 60 dp, converted to pixels, lifts the drop-down over the view.
            this.activity.editPopup.showAsDropDown(view, 0, -AppUtils.dpToPx(this.activity, 60.0f));
        }
        this.activity.selectedTag = this.inputField.getTag().toString();
        // An empty field leaves selectedText holding its previous value.
        if (this.inputField.getText() != null && !AppUtils.isEmpty(this.inputField.getText().toString())) {
            this.activity.selectedText = this.inputField.getText().toString();
        }
        // Returning true consumes the long press, so no click follows it.
        return true;
    }
}
