/*
 * Gson type token that lets a photo list response parse into JSONResult<List<UserPhoto>>.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.UserPhoto;

import java.util.List;

class UserPhotoListTypeToken extends TypeToken<JSONResult<List<UserPhoto>>> {

    UserPhotoListTypeToken(VoiceCardDetailActivity.PhotoListCallback callback) {
    }
}
