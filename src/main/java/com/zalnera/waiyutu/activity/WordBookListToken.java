/*
 * Gson type token for JSONResult<List<WordBook>>, so data parses into a typed list; the callback
 * argument is ignored.
 */
package com.zalnera.waiyutu.activity;

import com.zalnera.waiyutu.utils.RequestCallback;
import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.WordBook;

import java.util.List;

class WordBookListToken extends TypeToken<JSONResult<List<WordBook>>> {
    WordBookListToken(RequestCallback callback) {}
}
