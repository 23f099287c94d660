/*
 * Fills in the chat peer's profile for PrivateChatActivity from a contact lookup reply. A
 * non-empty code 0 reply is parsed with ContactListTypeToken. The first contact's avatar and
 * nickname are stored on the activity, and a non-empty nickname becomes the bold title.
 */
package com.zalnera.waiyutu.activity;

import android.support.annotation.Nullable;

import com.zalnera.waiyutu.model.Contact;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.utils.RequestCallback;

import java.lang.reflect.Type;
import java.util.List;

import cn.zalnera.AppUtils;
import helper.CommonHelper;

class PrivateChatCallback implements RequestCallback {
    final PrivateChatActivity activity;

    PrivateChatCallback(PrivateChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReqSuccess(@Nullable Object data) {
        String result = (String) data;
        if (!AppUtils.isEmpty(result)) {
            // The token keeps the List<Contact> element type, which a plain class literal would
            // lose to erasure.
            Type jsonType = new ContactListTypeToken(this).getType();
            JSONResult<List<Contact>> jsonResult = (JSONResult<List<Contact>>) CommonHelper.fromJson(result, jsonType);
            if (jsonResult != null && jsonResult.code == 0) {
                // An empty or null list, or a non-zero code, leaves the earlier peer fields and
                // title unchanged.
                if (jsonResult.data != null && !jsonResult.data.isEmpty()) {
                    Contact contact = jsonResult.data.get(0);
                    activity.peerAvatar = contact.avatar;
                    activity.peerNickname = contact.nickname;
                    if (!AppUtils.isEmpty(activity.peerNickname)) {
                        activity.titleView.setText(activity.peerNickname);
                        activity.titleView.getPaint().setFakeBoldText(true);
                    }
                }
            }
        }
    }

    @Override
    public void onReqFailed(@Nullable Object errorMsg) {
        String msg = (String) errorMsg;
    }

}
