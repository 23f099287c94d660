/*
 * Gson type token for a JSONResult whose data is a list of Record entries.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.Record;

import java.util.List;

class RecordListType extends TypeToken<JSONResult<List<Record>>> {
    RecordListType(CourseDetailCheckCallback callback) {
    }

}
