/*
 * On popup dismissal, restores full opacity to the UserGrammarActivity window and, if
 * favoritePending is set, reloads grammar page 1; it then calls draw(null).
 */
package com.zalnera.waiyutu.activity;

import android.widget.PopupWindow;

import cn.zalnera.AppUtils;

class UserGrammarDismissListener implements PopupWindow.OnDismissListener {
    final UserGrammarActivity activity;

    UserGrammarDismissListener(UserGrammarActivity a) {//初始化，传入所有者
        activity = a;
    }

    @Override
    public void onDismiss() {
        AppUtils.setWindowAlpha(1f, activity.getWindow());//恢复不透明度
        if (activity.favoritePending) {
            activity.loadGrammarPage(1);
            // The flag is cleared after the reload call, so a later dismissal does not reload
            // again unless the flag is set anew.
            activity.favoritePending = false;
        }
        activity.draw(null);
    }
}
