/*
 * Captures the generic type JSONResult<AppConfig> at runtime so Gson can deserialize responses
 * into it.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.model.AppConfig;
import cn.zalnera.JSONResult;

class AppConfigTypeToken extends TypeToken<JSONResult<AppConfig>> {
}
