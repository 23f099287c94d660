/*
 * Gson type token for a JSONResult whose data is a list of NotiData, read through getType() when
 * parsing.
 */
package com.zalnera.waiyutu.activity;

import com.zalnera.waiyutu.utils.RequestCallback;
import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.NotiData;

import java.util.List;

class NotiListType extends TypeToken<JSONResult<List<NotiData>>> {
    NotiListType(RequestCallback callback) {
    }

}
