/*
 * Captures JSONResult<List<CardTheme>> as a runtime Type so Gson can deserialize a list of themes.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.model.CardTheme;
import cn.zalnera.JSONResult;

import java.util.List;

class CardThemeListTypeToken extends TypeToken<JSONResult<List<CardTheme>>> {
}
