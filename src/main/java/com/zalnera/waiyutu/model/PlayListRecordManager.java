/*
 * Stores play-log records in a local table and uploads the pending ones. saveRecordToSql inserts a
 * row only for a logged-in user. uploadRecord reads rows whose state is "0", turns them into
 * PlayListRecord objects, posts them as a JSON array to play_log, and on a code 0 reply calls
 * clear on the table operator. One eagerly created instance shares a single operator for the
 * play-log table.
 */
package com.zalnera.waiyutu.model;

import cn.zalnera.ApiUrls;
import cn.zalnera.JSONResult;
import cn.zalnera.JSONCommonResult;

import android.content.Context;
import android.util.Log;


import cn.zalnera.OKHttpClientFactory;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;

import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.RequestCallback;
import util.SqliteTableOperator;
import util.StringUtils;

public class PlayListRecordManager {

    /**
     * The one operator for the play-log table, shared by insert, query and clear.
     */
    private SqliteTableOperator sQLiteManager = SqliteTableOperator.create(SqliteTableOperator.TableName.PLAY_LOG);
    /**
     * Created when the class loads; getInit returns this instance.
     */
    private static PlayListRecordManager manager = new PlayListRecordManager();

    public static PlayListRecordManager getInit(){
        return manager;
    }

    public void saveRecordToSql(PlayListRecord record, Context context) {
        // Records from a logged-out session are dropped; state is stored as given, and only "0"
        // rows are picked up for upload.
        if (User.getCurrentUser().logined()) {
            HashMap<String, Object> param = new HashMap<>();

            param.put("obj_id", record.id);
            param.put("obj_type", record.type);
            param.put("obj_name", record.name);
            param.put("obj_time", record.time);
            param.put("state", record.state);
            sQLiteManager.insert(param);
        }
    }
    public void uploadRecord(final Context context){
        Map<String, Object> where = new HashMap<>();
        where.put("state", "0");
        // Missing columns get defaults: id, type and time become "0", name becomes "".
        ArrayList<Map<String, Object>> queryList = sQLiteManager.query("state", null, where);
        List<PlayListRecord> dataList = new ArrayList<>();
        if (queryList.size() > 0) {
            for (int j = 0; j < queryList.size(); j ++) {
                PlayListRecord record = new PlayListRecord();
                Map<String, Object> itemResult = queryList.get(j);
                // state is left null, and Gson leaves null fields out by default, so each JSON
                // entry carries id, type, name and time.
                record.id = (itemResult.get("obj_id") == null ? "0" : itemResult.get("obj_id").toString());
                record.type = (itemResult.get("obj_type") == null ? "0" : itemResult.get("obj_type").toString());
                record.name = (itemResult.get("obj_name") == null ? "" : itemResult.get("obj_name").toString());
                record.time = (itemResult.get("obj_time") == null ? "0" : itemResult.get("obj_time").toString());
                dataList.add(record);
            }
        }
        // Nothing is sent when logged out or when no row has state "0".
        if(User.getCurrentUser() != null && User.getCurrentUser().logined() && dataList.size() > 0){
            String data = new Gson().toJson(dataList);
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("user_id", User.getCurrentUser().getUser_id());
            formBuilder.add("access_token", User.getCurrentUser().getAccess_token());
            formBuilder.add("data", data);
            FormBody requestBody = formBuilder.build();

            Request.Builder builder = new Request.Builder().post(requestBody).url(ApiUrls.apiUrl("play_log"));
            Request request = builder.build();
            OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(new CallbackWrapper<String>(new RequestCallback<String>() {
                @Override
                public void onReqSuccess(String t) {
                    Log.d("dev", "onReqSuccess: " + t);
                    if(!StringUtils.isEmpty(t)){
                        JSONResult result = JSONCommonResult.fromJsonString(t);
                        // A failed request or a non-zero code skips clear, so the rows stay for
                        // the next upload.
                        if(result != null && result.code == 0){
                            sQLiteManager.clear();
                        }
                    }
                }

                @Override
                public void onReqFailed(String errorMsg) {

                }
            }));
        }
    }
}
