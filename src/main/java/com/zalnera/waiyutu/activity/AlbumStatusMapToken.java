package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;

import java.util.Map;

/**
 * Keeps the full JSONResult<Map<String, String>> type for Gson despite erasure.
 */
class AlbumStatusMapToken extends TypeToken<JSONResult<Map<String, String>>> {
    AlbumStatusMapToken(CardAlbumActivity.AlbumStatusCallback c) {
    }
}
