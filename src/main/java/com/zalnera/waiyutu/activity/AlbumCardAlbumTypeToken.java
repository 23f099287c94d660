/*
 * Gson type token that keeps the CardAlbum type argument at runtime, so a response body parses as
 * JSONResult<CardAlbum>.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.model.CardAlbum;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.utils.RequestCallback;

class AlbumCardAlbumTypeToken extends TypeToken<JSONResult<CardAlbum>> {
    AlbumCardAlbumTypeToken(RequestCallback callback) {
    }
}
