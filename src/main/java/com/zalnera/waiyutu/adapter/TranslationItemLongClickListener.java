/*
 * Offers a report dialog on a long press of a translation row in the card adapter's list. The
 * row's id picks the CardTrans from the adapter's translations, and the reason the user picks
 * becomes a feedback request for that translation. A success message is shown only when the
 * reply's code is 0.
 */
package com.zalnera.waiyutu.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.model.CardTrans;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.RequestCallback;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.JSONCommonResult;
import cn.zalnera.JSONResult;
import cn.zalnera.OKHttpClientFactory;
import okhttp3.FormBody;
import okhttp3.Request;

/**
 * Long press on a translation row offers the three report reasons and sends the chosen one as
 * feedback on that translation (sub_type 3, 4 or 5).
 */
class TranslationItemLongClickListener implements AdapterView.OnItemLongClickListener {
    /**
     * Gives access to the translations list, the activity for the dialog and messages, and the
     * context for strings.
     */
    final CardAdapter adapter;

    TranslationItemLongClickListener(CardAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The footer row has id -1.
        final int index = (int) id;
        // For any negative id, such as the footer's, the method returns without showing a dialog.
        if (index < 0) {
            return false;
        }
        // The id is used as the list index, which relies on each row's id being its position in
        // translations.
        final CardTrans trans = adapter.translations.get(index);
        // The order matters: which is 0, 1 or 2 and is sent as sub_type 3, 4 or 5.
        String[] reasons = {adapter.context.getString(R.string.setting_content1),
                adapter.context.getString(R.string.setting_content2), adapter.context.getString(R.string.setting_content3)};
        new AlertDialog.Builder(adapter.activity)
                .setTitle(R.string.privacy_title)
                .setItems(reasons, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The translation is named by its tr_id in obj_id; all the other fields
                        // are fixed values or come from AppConfig2.
                        FormBody body = new FormBody.Builder()
                                .add("info", "翻译举报")
                                .add("type", "2")
                                .add("sub_type", String.valueOf(which + 3))
                                .add("obj_type", "3")
                                .add("version", AppConfig2.appVersion)
                                .add("app_type", "2")
                                .add("obj_id", trans.tr_id)
                                .add("user_id", AppConfig2.userId)
                                .build();
                        Request request = new Request.Builder().url(ApiUrls.apiUrl("feedback")).post(body).build();
                        OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(new CallbackWrapper<>(new RequestCallback() {
                            @Override
                            public void onReqSuccess(Object o) {
                                String response = (String) o;
                                // Empty replies, codes other than 0 and failed requests all pass
                                // without any message.
                                if (!AppUtils.isEmpty(response)) {
                                    JSONResult result = JSONCommonResult.fromJsonString(response);
                                    if (result != null && result.code == 0) {
                                        AppUtils.showSneaker(adapter.activity, adapter.context.getString(R.string.privacy_extra2), R.color.colorRed);
                                    }
                                }
                            }

                            @Override
                            public void onReqFailed(Object o) {
                            }
                        }));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
        // Unconsumed, as the other long-press handlers of the app leave it.
        return false;
    }
}
