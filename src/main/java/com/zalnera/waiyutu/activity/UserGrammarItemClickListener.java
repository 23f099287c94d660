/*
 * A tap on a grammar row makes that row's UserGrammar current and records its sentence id. It
 * creates the popup on first use. If the popup is not showing, it shows it at the bottom with the
 * window dimmed to 0.8 and fills in the grammar title and detail. It then sets the favorite icon,
 * text, color and tag from the grammar's flag.
 */
package com.zalnera.waiyutu.activity;

import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;

import com.zalnera.waiyutu.model.UserGrammar;

import cn.zalnera.AppUtils;

class UserGrammarItemClickListener implements AdapterView.OnItemClickListener {
    final UserGrammarActivity activity;

    UserGrammarItemClickListener(UserGrammarActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row id, not position, indexes grammars. A negative id such as -1 skips everything.
        int index = (int) id;
        if (index > -1) {
            this.activity.currentGrammar = (UserGrammar) this.activity.grammars.get(index);
            this.activity.sentenceId = this.activity.currentGrammar.sentence_id;

            // The popup is built once and then reused. The null check below still covers a popup
            // that stays null after initPopup.
            if (null == this.activity.popupWindow) {
                UserGrammarActivity.initPopup(this.activity);
            }

            // A tap while the popup is showing still updates currentGrammar and sentenceId but
            // leaves the popup's contents unchanged.
            if (null != this.activity.popupWindow && !this.activity.popupWindow.isShowing()) {
                this.activity.popupWindow.showAtLocation(view,
                        Gravity.BOTTOM, 0, 0);
                AppUtils.setWindowAlpha(0.8f, this.activity.getWindow());

                this.activity.popupContentView.setText(this.activity.currentGrammar.grammar_title);
                this.activity.popupLabelView.setText(this.activity.currentGrammar.grammar_detail);

                // flag must be an integer string, or parseInt throws. Any value above 0 selects
                // the first icon, text and color set; 0 or below selects the other. The parsed int
                // is stored as favoriteLayout's tag.
                int flag = Integer.parseInt(this.activity.currentGrammar.flag);
                if (flag > 0) {
                    this.activity.favoriteIcon.setImageResource(2131165335);
                    this.activity.favoriteText.setText(2131624178);
                    this.activity.favoriteText.setTextColor(ContextCompat.getColor
                            (this.activity, 2131034203));
                } else {
                    this.activity.favoriteIcon.setImageResource(2131165334);
                    this.activity.favoriteText.setText(2131624177);
                    this.activity.favoriteText.setTextColor(ContextCompat.getColor
                            (this.activity, 2131034303));
                }
                this.activity.favoriteLayout.setTag(flag);
            }
        }
    }
}
