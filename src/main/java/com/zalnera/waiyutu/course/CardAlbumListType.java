/*
 * Gson type token that loadCardAlbums uses to parse a JSONResult holding a CardAlbum list.
 */
package com.zalnera.waiyutu.course;

import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.model.CardAlbum;
import cn.zalnera.JSONResult;

import java.util.List;

class CardAlbumListType extends TypeToken<JSONResult<List<CardAlbum>>> {
}
