package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.model.CardAlbum;
import cn.zalnera.JSONResult;

import java.util.List;

/**
 * Keeps the full JSONResult<List<CardAlbum>> type for Gson despite erasure.
 */
class CardAlbumListToken extends TypeToken<JSONResult<List<CardAlbum>>> {
    CardAlbumListToken(CardAlbumActivity.AlbumListCallback c) {
    }
}
