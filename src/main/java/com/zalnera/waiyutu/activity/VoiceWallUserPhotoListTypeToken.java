/*
 * Gson type token for a JSONResult whose data is a list of UserPhoto, used with voice wall
 * requests; the callback is ignored.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.utils.RequestCallback;
import com.zalnera.waiyutu.model.UserPhoto;

import java.util.List;

class VoiceWallUserPhotoListTypeToken extends TypeToken<JSONResult<List<UserPhoto>>> {
    VoiceWallUserPhotoListTypeToken(RequestCallback callback) {}
}
