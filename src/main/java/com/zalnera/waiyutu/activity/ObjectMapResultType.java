package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.model.JSONResult;

import java.util.Map;

/**
 * Gson type token for a JSONResult whose data maps strings to objects.
 */
class ObjectMapResultType extends TypeToken<JSONResult<Map<String, Object>>> {
    ObjectMapResultType(MainStatsCallback callback) {
    }

}
