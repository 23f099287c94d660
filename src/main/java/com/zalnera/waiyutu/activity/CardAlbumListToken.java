/*
 * Gson type token capturing JSONResult of a List of CardAlbum; getType() gives the full
 * parameterized type for fromJson.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.model.CardAlbum;
import cn.zalnera.JSONResult;

import java.util.List;

import com.zalnera.waiyutu.utils.RequestCallback;

class CardAlbumListToken extends TypeToken<JSONResult<List<CardAlbum>>> {
    CardAlbumListToken(RequestCallback c) {
    }
}
