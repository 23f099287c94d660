/*
 * Gson type token for a JSONResult whose data is a list of PosterCover objects.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.PosterCover;

import java.util.List;

class PosterCoverListType extends TypeToken<JSONResult<List<PosterCover>>> {
    PosterCoverListType(PosterLoadCallback callback) {
    }

}
