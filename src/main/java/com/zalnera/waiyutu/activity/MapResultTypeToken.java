/*
 * Gson type token for a JSONResult whose data is a string-to-string map; the callback argument is
 * ignored.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;

import java.util.Map;

class MapResultTypeToken extends TypeToken<JSONResult<Map<String, String>>> {
    MapResultTypeToken(BackupCheckCallback callback) {}
}
