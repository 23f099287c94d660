/*
 * Gson type token that keeps the full List<Map<String, String>> type at runtime despite erasure;
 * the constructor argument is ignored.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

class BackupRecordListToken extends TypeToken<List<Map<String, String>>> {
    BackupRecordListToken(BackupRecordActivity.SentenceAdapter handler) {}
}
