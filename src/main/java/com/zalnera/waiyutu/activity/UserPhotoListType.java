/*
 * Gson type token for parsing a reply as JSONResult<List<UserPhoto>>.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.UserPhoto;

import java.util.List;

class UserPhotoListType extends TypeToken<JSONResult<List<UserPhoto>>> {
    UserPhotoListType() {
    }
}
