/*
 * Lets Gson parse a response into JSONResult<CarrotUnion> by keeping the generic type argument at
 * runtime.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.model.CarrotUnion;
import cn.zalnera.JSONResult;

class CarrotUnionTypeToken extends TypeToken<JSONResult<CarrotUnion>> {
    CarrotUnionTypeToken(CarrotUnionResponseCallback callback) {
    }
}
