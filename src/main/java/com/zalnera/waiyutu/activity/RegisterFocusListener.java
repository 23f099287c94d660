/*
 * When the confirm-password field loses focus, stores its text in confirmPassword and shows
 * password_incompatible unless it matches password.
 */
package com.zalnera.waiyutu.activity;

import android.view.View;

import com.zalnera.waiyutu.R;

import cn.zalnera.AppUtils;

class RegisterFocusListener implements View.OnFocusChangeListener {
    final RegisterActivity activity;

    RegisterFocusListener(RegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            activity.confirmPassword = activity.confirmInput.getText().toString();
            // An empty confirmation is an error even when password is also empty; equals compares
            // case by case, character for character.
            if (AppUtils.isEmpty(activity.confirmPassword) || !activity.confirmPassword.equals(activity.password))
                activity.confirmError.setText(R.string.password_incompatible);
            else activity.confirmError.setText("");
        }
    }
}
