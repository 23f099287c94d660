/*
 * Gson type token for parsing a reply as JSONResult<CarrotUnion>, one object in data.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.model.CarrotUnion;
import cn.zalnera.JSONResult;

class CarrotUnionResultType extends TypeToken<JSONResult<CarrotUnion>> {
    CarrotUnionResultType(SettingActivity.CarrotUnionCallback owner) {
    }
}
