/*
 * Gson type token for parsing replies as JSONResult<UserBrief>.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.UserBrief;

class UserBriefType extends TypeToken<JSONResult<UserBrief>> {
    UserBriefType() {
    }
}
