/*
 * Gson type token for parsing a reply as JSONResult<Map<String, Object>>.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;

import java.util.Map;

class SettingsMapResultType extends TypeToken<JSONResult<Map<String, Object>>> {
    SettingsMapResultType(VoiceCardDetailCallback owner) {
    }
}
