/*
 * Subclassing TypeToken keeps the ChatReply argument readable at runtime, which a plain
 * JSONResult.class could not carry.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.model.ChatReply;
import cn.zalnera.JSONResult;

/**
 * Gson type token for JSONResult<ChatReply>.
 */
class ChatReplyTypeToken extends TypeToken<JSONResult<ChatReply>> {
    ChatReplyTypeToken() {
    }
}
