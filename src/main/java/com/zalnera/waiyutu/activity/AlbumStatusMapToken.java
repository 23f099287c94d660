/*
 * Gson type token capturing JSONResult of a String-to-String Map, so fromJson keeps both generic
 * arguments.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;

import java.util.Map;

import com.zalnera.waiyutu.utils.RequestCallback;

class AlbumStatusMapToken extends TypeToken<JSONResult<Map<String, String>>> {
    AlbumStatusMapToken(RequestCallback c) {
    }
}
