/*
 * Gson type token for a JSONResult whose data is a list of ExternalWords entries.
 */
package com.zalnera.waiyutu.course;

import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.model.ExternalWords;
import cn.zalnera.JSONResult;

import java.util.List;

class ExternalWordsResultType extends TypeToken<JSONResult<List<ExternalWords>>> {
}
