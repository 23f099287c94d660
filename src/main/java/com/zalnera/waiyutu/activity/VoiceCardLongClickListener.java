/*
 * A long press on a translation row of the voice-card detail screen opens a circle dialog with
 * three string-resource options and a cancel button. Choosing an option posts a feedback form for
 * that translation through OkHttp. If the server answers with code 0, AppUtils.showSneaker shows a
 * message. The title, subtitle strip, items and cancel button are styled with color resources and
 * sp sizes converted to pixels. The built body and request are kept on the activity, and the
 * response reaches a RequestCallback through CallbackWrapper.
 */
package com.zalnera.waiyutu.activity;

import android.view.View;
import android.widget.AdapterView;

import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.callback.ConfigItems;
import com.mylhyl.circledialog.callback.ConfigSubTitle;
import com.mylhyl.circledialog.callback.ConfigTitle;
import com.mylhyl.circledialog.params.ButtonParams;
import com.mylhyl.circledialog.params.ItemsParams;
import com.mylhyl.circledialog.params.SubTitleParams;
import com.mylhyl.circledialog.params.TitleParams;
import com.zalnera.waiyutu.model.CardTrans;
import cn.zalnera.JSONCommonResult;
import cn.zalnera.JSONResult;
import cn.zalnera.OKHttpClientFactory;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.RequestCallback;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import helper.CommonHelper;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;

class VoiceCardLongClickListener implements AdapterView.OnItemLongClickListener {
    final VoiceCardDetailActivity activity;

    VoiceCardLongClickListener(VoiceCardDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The row id, cast to int, indexes translations. A negative id or a null list means no
        // dialog opens.
        int index = (int) id;
        if (index > -1) {
            if (null != this.activity.translations) {
                // card is final so the item-click callback inside the dialog can still read its
                // tr_id after this method has returned.
                final CardTrans card = (CardTrans) this.activity.translations.get(index);
                // The id of the option picked from these three drives sub_type in the form below.
                final String[] items = {this.activity.getString(2131624498),
                        this.activity.getString(2131624499), this.activity
                        .getString(2131624503)};
                // The builder is chained and shown on the activity's support fragment manager. The
                // empty subtitle, with height 1 and a background color, leaves only a thin colored
                // strip under the title.
                new CircleDialog.Builder()
                        .setTitle(this.activity.getString(2131624494))
                        .configTitle(new ConfigTitle() {
                            @Override
                            public void onConfig(TitleParams params) {
                                params.textColor = VoiceCardLongClickListener.this.activity
                                        .getResources()
                                        .getColor(2131034176);
                                params.textSize = AppUtils.spToPx(VoiceCardLongClickListener.this
                                        .activity, 14F);
                            }
                        })
                        .setSubTitle("")
                        .configSubTitle(new ConfigSubTitle() {
                            @Override
                            public void onConfig(SubTitleParams params) {
                                params.height = 1;
                                params.backgroundColor = VoiceCardLongClickListener.this.activity
                                        .getResources().getColor(2131034138);
                            }
                        })
                        .setItems(items, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int
                                    position, long id) {
                                FormBody.Builder formBuilder = new FormBody.Builder();
                                formBuilder.add("info", "翻译举报");
                                formBuilder.add("type", "2");
                                // sub_type is the picked id plus 3, so ids 0, 1 and 2 become 3, 4
                                // and 5. Because + is left-associative, the integers are added
                                // before the empty string turns the sum into text.
                                formBuilder.add("sub_type", (int) id + 3 + "");
                                formBuilder.add("obj_type", "3");
                                // version and user_id are read from AppConfig2's static fields at
                                // click time, not when the dialog was built.
                                formBuilder.add("version", AppConfig2.appVersion);
                                formBuilder.add("app_type", "2");
                                // obj_id names the long-pressed translation by its tr_id.
                                formBuilder.add("obj_id", card.tr_id);
                                formBuilder.add("user_id", AppConfig2.userId);

                                // The body and request are stored on the activity's fields, so
                                // each later report overwrites them.
                                VoiceCardLongClickListener.this.activity.requestBody = formBuilder.build();
                                VoiceCardLongClickListener.this.activity.request =
                                        CommonHelper.buildRequest(new Request.Builder(),
                                                VoiceCardLongClickListener.this.activity.requestBody,
                                                "feedback");
                                // enqueue runs the call asynchronously, so the click handler
                                // returns before any response arrives.
                                Call call = OKHttpClientFactory.getAsyncHttpClient().newCall
                                        (VoiceCardLongClickListener.this.activity.request);
                                CallbackWrapper callback = new CallbackWrapper<>(new RequestCallback() {
                                    @Override
                                    public void onReqSuccess(Object o) {
                                        String result = (String) o;
                                        // An empty body, a null parse result or any nonzero code
                                        // shows nothing. Only code 0 shows the string-resource
                                        // message tinted with a color resource.
                                        if (!AppUtils.isEmpty(result)) {
                                            JSONResult jsonResult = JSONCommonResult
                                                    .fromJsonString(result);
                                            if (null != jsonResult) {
                                                if (jsonResult.code == 0) {
                                                    AppUtils.showSneaker(VoiceCardLongClickListener
                                                                    .this.activity,
                                                            VoiceCardLongClickListener.this.activity
                                                                    .getString(2131624501),
                                                            2131034223
                                                    );
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onReqFailed(Object o) {
                                        String error = (String) o;
                                    }
                                });

                                call.enqueue(callback);
                            }
                        })
                        .configItems(new ConfigItems() {
                            @Override
                            public void onConfig(ItemsParams params) {
                                // The items and the cancel button share one color and an 18sp
                                // size, larger than the 14sp title.
                                params.textColor = VoiceCardLongClickListener.this.activity.getResources().getColor(2131034223);
                                params.textSize = AppUtils.spToPx(VoiceCardLongClickListener.this.activity, 18F);
                            }
                        })
                        .setNegative(this.activity.getString(2131624539), null)
                        .configNegative(new ConfigButton() {
                            @Override
                            public void onConfig(ButtonParams params) {
                                params.textColor = VoiceCardLongClickListener.this.activity.getResources().getColor(2131034223);
                                params.textSize = AppUtils.spToPx(VoiceCardLongClickListener.this.activity, 18F);
                            }
                        })
                        .show(this.activity.getSupportFragmentManager());
            }
        }

        // Returning false reports the long press as unhandled, so the list's regular item click
        // can still fire when the finger lifts.
        return false;
    }
}
