/*
 * Captures JSONResult<List<AlbumTags>> as a runtime Type for Gson, built by AlbumTagsReqCallback
 * before it parses the tag list.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.model.AlbumTags;
import cn.zalnera.JSONResult;

import java.util.List;

class AlbumTagsTypeToken extends TypeToken<JSONResult<List<AlbumTags>>> {
    AlbumTagsTypeToken(AlbumTagsReqCallback callback) {

    }
}
