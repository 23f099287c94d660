/*
 * Long-press handler for the voice wall card list that offers a report menu for a translation. The
 * row id indexes the adapter's translations list. A CircleDialog then shows a title, an empty
 * subtitle of height 1 in the split colour, three report reasons and a cancel button, with colours
 * and sizes taken from the activity's resources. Picking a reason builds a form with the
 * translation's tr_id, the reason and the user id, and stores the body and request on the
 * activity. The form is sent asynchronously to the feedback endpoint. A code 0 reply shows a red
 * confirmation sneaker; every other outcome is silent.
 */
package com.zalnera.waiyutu.activity;

import android.app.Activity;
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
import com.zalnera.waiyutu.R;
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

class WallItemLongClickListener implements AdapterView.OnItemLongClickListener {
    final VoiceWallActivity.CardListAdapter holder;

    WallItemLongClickListener(VoiceWallActivity.CardListAdapter adapter) {//初始化，传入所有者
        holder = adapter;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   final int position, long id) {
        // The row id, narrowed to int, is used as the list index instead of position; any negative
        // id, such as -1, skips the menu.
        final int id2 = (int) id;
        if (id2 > -1) {
            // With no translations list loaded the long press does nothing.
            if (holder.translations != null) {
                // card and items are final so the anonymous dialog callbacks below can capture
                // them.
                final CardTrans card = (CardTrans) holder.translations.get(id2);
                final String[] items = new String[]{holder.activity.getString(R.string.setting_content1), holder.activity.getString(R.string.setting_content2), holder.activity.getString(R.string.setting_content3)};

                new CircleDialog.Builder()
                        .setTitle(holder.activity.getString(R.string.privacy_title))
                        .configTitle(new ConfigTitle() {
                            @Override
                            public void onConfig(TitleParams params) {
                                params.textColor = holder.activity.getResources().getColor(R.color.colorText1);
                                // Text sizes are given in dp and converted to pixels through
                                // AppUtils.dpToPx with the adapter's context.
                                params.textSize = AppUtils.dpToPx(holder.context, 14);
                            }
                        })
                        .setSubTitle("")
                        .configSubTitle(new ConfigSubTitle() {
                            @Override
                            public void onConfig(SubTitleParams params) {
                                params.height = 1;
                                params.backgroundColor = holder.activity.getResources().getColor(R.color.colorSplit);
                            }
                        })
                        .setItems(items, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, final int position2, long id) {
                                // Captured as final so the network callback can still show a
                                // sneaker on this activity after the click returns.
                                final Activity activity = holder.activity;
                                FormBody.Builder body = new FormBody.Builder();
                                body.add("info", "翻译举报");
                                body.add("type", "2");
                                // sub_type is the clicked item's id plus 3; for example an id of 0
                                // sends "3" and an id of 2 sends "5".
                                body.add("sub_type", ((int) id + 3) + "");
                                body.add("obj_type", "3");
                                body.add("version", AppConfig2.appVersion);
                                body.add("app_type", "2");
                                body.add("obj_id", card.tr_id);
                                body.add("user_id", AppConfig2.userId);
                                // Body and request are kept in the activity's shared fields, so a
                                // later report replaces them.
                                holder.activity.requestBody = body.build();
                                holder.activity.request = CommonHelper.buildRequest(new Request.Builder(), holder.activity.requestBody, "feedback");
                                // The call is started with enqueue below, so the click handler
                                // returns without waiting for the network.
                                Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(holder.activity.request);
                                CallbackWrapper<String> callback = new CallbackWrapper<String>(new RequestCallback() {
                                    @Override
                                    public void onReqSuccess(Object T) {
                                        String result = (String) T;

                                        if (!AppUtils.isEmpty(result)) {
                                            JSONResult appCallMessage = JSONCommonResult.fromJsonString(result);
                                            // 模型转换失败时返回null
                                            if (appCallMessage != null) {
                                                // Only a parsed reply with code 0 gives feedback; a
                                                // non-zero code, an empty reply or onReqFailed
                                                // leaves the user with no message.
                                                if (appCallMessage.code == 0) {
                                                    AppUtils.showSneaker(activity, activity.getString(R.string.privacy_extra2), R.color.colorRed);
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onReqFailed(Object T) {
                                        String result = (String) T;
                                    }
                                });

                                call.enqueue(callback);

                            }
                        })
                        .configItems(new ConfigItems() {
                            @Override
                            public void onConfig(ItemsParams params) {
                                params.textColor = holder.activity.getResources().getColor(R.color.colorRed);
                                params.textSize = AppUtils.dpToPx(holder.context, 18);
                            }
                        })
                        .setNegative(holder.activity.getString(R.string.cancel), null)
                        .configNegative(new ConfigButton() {
                            @Override
                            public void onConfig(ButtonParams params) {
                                params.textColor = holder.activity.getResources().getColor(R.color.colorRed);
                                params.textSize = AppUtils.dpToPx(holder.context, 18);
                            }
                        })
                        .show(holder.activity.getSupportFragmentManager());
            }
        }
        // Returning false reports the long press as not consumed.
        return false;
    }

}
