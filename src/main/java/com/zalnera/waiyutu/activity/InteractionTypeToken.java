/*
 * Captures the raw JSONResult type, with no data type argument, for Gson parsing.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;

class InteractionTypeToken extends TypeToken<JSONResult> {
}
