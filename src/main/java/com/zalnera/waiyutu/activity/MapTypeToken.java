/*
 * Gson type token for parsing JSON objects into a Map<String, Object>.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

class MapTypeToken extends TypeToken<Map<String, Object>> {


    MapTypeToken() {
    }
}
