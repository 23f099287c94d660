/*
 * Gson type token for a JSONResult whose data is a list of UserGrammar; the callback argument is
 * ignored.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.utils.RequestCallback;
import com.zalnera.waiyutu.model.UserGrammar;

import java.util.List;

class UserGrammarListTypeToken extends TypeToken<JSONResult<List<UserGrammar>>> {
    UserGrammarListTypeToken(RequestCallback callback) {}
}
