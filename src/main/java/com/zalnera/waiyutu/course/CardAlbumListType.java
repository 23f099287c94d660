package com.zalnera.waiyutu.course;

import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.model.CardAlbum;
import com.zalnera.waiyutu.model.JSONResult;

import java.util.List;

/**
 * Gson TypeToken keeping the generic album list type past erasure.
 */
class CardAlbumListType extends TypeToken<JSONResult<List<CardAlbum>>> {
}
