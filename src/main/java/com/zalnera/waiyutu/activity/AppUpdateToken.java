/*
 * Gson type token for a bare AppUpdate, with no JSONResult wrapper around it.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.model.AppUpdate;

class AppUpdateToken extends TypeToken<AppUpdate> {
    AppUpdateToken(HomeActivity.UpdateCheckCallback c) {
    }
}
