/*
 * Gson type token capturing JSONResult of a List of Sentence; it accepts any RequestCallback as
 * its constructor argument.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.Sentence;

import com.zalnera.waiyutu.utils.RequestCallback;

import java.util.List;

class SentenceBatchToken extends TypeToken<JSONResult<List<Sentence>>> {
    SentenceBatchToken(RequestCallback c) {
    }
}
