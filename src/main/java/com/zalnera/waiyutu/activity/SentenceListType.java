/*
 * Gson type token for a JSONResult carrying a list of Sentence objects, handed to Gson when
 * parsing.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.Sentence;

import com.zalnera.waiyutu.utils.RequestCallback;

import java.util.List;

class SentenceListType extends TypeToken<JSONResult<List<Sentence>>> {
    SentenceListType(RequestCallback callback) {
    }

}
