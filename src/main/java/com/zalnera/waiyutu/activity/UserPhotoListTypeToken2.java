/*
 * Gson type token for a JSONResult carrying a list of UserPhoto; the constructor keeps nothing.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.UserPhoto;

import java.util.List;

class UserPhotoListTypeToken2 extends TypeToken<JSONResult<List<UserPhoto>>> {
    UserPhotoListTypeToken2(UserPhotoCallback callback) {}
}
