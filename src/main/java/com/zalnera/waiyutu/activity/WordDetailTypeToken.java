/*
 * A Gson type token for a raw JSONResult; the constructor argument is unused.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;

class WordDetailTypeToken extends TypeToken<JSONResult> {
    WordDetailTypeToken(WordDetailLoader wordDetailLoader) {
    }
}
