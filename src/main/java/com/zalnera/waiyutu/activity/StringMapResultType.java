/*
 * Gson type token for a JSONResult whose data maps String keys to String values.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;

import java.util.Map;

class StringMapResultType extends TypeToken<JSONResult<Map<String, String>>> {
    StringMapResultType(UploadPermissionCallback callback) {
    }

}
