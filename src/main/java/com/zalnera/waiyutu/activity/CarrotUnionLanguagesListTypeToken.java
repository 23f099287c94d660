/*
 * Gson type token for a language list response, parsed as JSONResult<List<Languages>> so each
 * element keeps its Languages type.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.Languages;

import java.util.List;

class CarrotUnionLanguagesListTypeToken extends TypeToken<JSONResult<List<Languages>>> {
    CarrotUnionLanguagesListTypeToken(CarrotUnionActivity.AttachAdapter.AddLanguageListener.LanguagePicker callback) {
    }
}
