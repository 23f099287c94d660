/*
 * Gson type token for JSONResult<UnionRead>, used by the union read callback; the argument is
 * ignored.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.UnionRead;

class UnionReadTypeToken extends TypeToken<JSONResult<UnionRead>> {
    UnionReadTypeToken(RecordCarrotUnionCallback callback) {}
}
