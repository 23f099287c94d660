package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.UserPhoto;
import com.zalnera.waiyutu.utils.RequestCallback;

/**
 * Gson type token for JSONResult<UserPhoto>, so data parses into a single UserPhoto; the callback
 * argument is ignored.
 */
class UserPhotoResultToken extends TypeToken<JSONResult<UserPhoto>> {
    UserPhotoResultToken(RequestCallback callback) {}
}
