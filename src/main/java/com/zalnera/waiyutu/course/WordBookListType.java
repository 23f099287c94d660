/*
 * Gson type token for a JSONResult whose data is a list of WordBook entries.
 */
package com.zalnera.waiyutu.course;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.WordBook;

import java.util.List;

class WordBookListType extends TypeToken<JSONResult<List<WordBook>>> {
}
