/*
 * Gson type token for JSONResult<UserBrief>, so data parses into a UserBrief; the callback
 * argument is ignored.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.utils.RequestCallback;
import com.zalnera.waiyutu.model.UserBrief;

class UserBriefTypeToken extends TypeToken<JSONResult<UserBrief>> {
    UserBriefTypeToken(RequestCallback callback) {}
}
