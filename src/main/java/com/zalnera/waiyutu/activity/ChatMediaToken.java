/*
 * Gson type token for a JSONResult wrapping a single ChatMedia object, for use with fromJson.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.model.ChatMedia;
import cn.zalnera.JSONResult;

class ChatMediaToken extends TypeToken<JSONResult<ChatMedia>> {
    ChatMediaToken(PrivateChatActivity.MediaUploadCallback m) {
    }
}
