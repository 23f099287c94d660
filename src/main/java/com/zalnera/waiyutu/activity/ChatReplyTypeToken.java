package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.model.ChatReply;
import cn.zalnera.JSONResult;

/**
 * Gson type token for JSONResult<ChatReply>. The callback argument is never used.
 */
class ChatReplyTypeToken extends TypeToken<JSONResult<ChatReply>> {
    ChatReplyTypeToken(PrivateChatActivity.ChatReplyCallback callback) {
    }
}
