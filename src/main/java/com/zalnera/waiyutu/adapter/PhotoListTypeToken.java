package com.zalnera.waiyutu.adapter;

import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.model.UserPhoto;
import com.zalnera.waiyutu.utils.RequestCallback;

import java.util.List;

import cn.zalnera.JSONResult;

/**
 * Gson type token for JSONResult<List<UserPhoto>>. The callback argument is not kept.
 */
class PhotoListTypeToken extends TypeToken<JSONResult<List<UserPhoto>>> {
    PhotoListTypeToken(RequestCallback callback) {
    }
}
