/*
 * Parses a chat reply response into a list of string maps. On code 0 with data, it sets
 * chatActivity.blocked, may show a one-time private_chat_tip sneaker, and copies block_uid from
 * the first map into blockedUid.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zalnera.waiyutu.R;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.utils.RequestCallback;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import cn.zalnera.AppUtils;

/**
 * Handles the chat reply list. refreshView(1) runs after every success callback, whether or not the
 * body parsed or had data.
 */
class PrivateChatReplyCallback implements RequestCallback {
    final PrivateChatActivity chatActivity;

    @Override
    public void onReqSuccess(Object response) {
        final String json = (String) response;
        if (!AppUtils.isEmpty(json)) {
            try {
                // The token keeps List<Map<String, String>>, so each element parses as a map of
                // strings rather than a generic object.
                Type listType = new MapListResultTypeToken(this).getType();

                JSONResult<List<Map<String, String>>> result = new Gson().fromJson(json, listType);
                if (result != null && result.code == 0) {
                    if (result.data != null) {
                        // blocked becomes true whenever the code is 0 and data is non-null, even
                        // when the list is empty.
                        chatActivity.blocked = true;
                        // The tip shows only on the first such response, and only for fromType 3
                        // to 6. firstVisit is cleared at once, so later responses skip it. For
                        // example, fromType 2 never shows the tip and leaves firstVisit true.
                        if (chatActivity.firstVisit && (chatActivity.fromType == 3 || chatActivity.fromType == 4 || chatActivity.fromType == 5 || chatActivity.fromType == 6)) {
                            chatActivity.firstVisit = false;
                            AppUtils.showSneaker(chatActivity, chatActivity.getString(R.string.private_chat_tip), R.color.sneaker_color_info);
                        }
                        // Only the first map is read. An empty block_uid leaves the previous
                        // blockedUid unchanged.
                        Map<String, String> userMessageCount = result.data.isEmpty() ? null : result.data.get(0);
                        if (userMessageCount != null && !AppUtils.isEmpty(userMessageCount.get("block_uid"))) chatActivity.blockedUid = userMessageCount.get("block_uid");
                    }
                }
            } catch (JsonParseException e) {
                // Only JsonParseException is caught here; a non-String response would already have
                // thrown at the cast and never reach refreshView.
                e.printStackTrace();
            }

        }
        chatActivity.refreshView(1);
    }

    PrivateChatReplyCallback(PrivateChatActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    /**
     * Failure responses are ignored, and refreshView is not called.
     */
    @Override
    public void onReqFailed(Object response) {
        String json = (String) response;
    }
}
