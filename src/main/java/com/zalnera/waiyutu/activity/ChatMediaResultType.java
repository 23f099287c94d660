/*
 * Gson type token for parsing a reply as JSONResult<ChatMedia>.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.model.ChatMedia;
import cn.zalnera.JSONResult;

class ChatMediaResultType extends TypeToken<JSONResult<ChatMedia>> {
    ChatMediaResultType() {
    }
}
