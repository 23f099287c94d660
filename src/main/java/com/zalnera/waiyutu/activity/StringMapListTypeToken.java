/*
 * Gson type token for a plain list of string-to-string maps with no JSONResult wrapper; the
 * activity argument is ignored.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

class StringMapListTypeToken extends TypeToken<List<Map<String, String>>> {
    StringMapListTypeToken(FollowReadActivity activity) {}
}
