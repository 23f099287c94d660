/*
 * Keeps the logged-in user's play albums in memory and in the local SQLite tables, and pushes them
 * to the server. getPlayAlbumList loads the album table into playAlbumList and keeps a copy in
 * tmpPlayAlbumList. The search overload narrows playAlbumList, and getOriginalData puts the copy
 * back. BackupAlbum creates the album on the server when it has no positive pid; doNextAct then
 * writes the pid to the album and audio rows, broadcasts the change and backs up audio files. The
 * edit methods patch list entries matched by rowid or name, and the count methods recount audio
 * rows and save the totals.
 */
package com.zalnera.waiyutu.model;

import cn.zalnera.ApiUrls;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import helper.CommonHelper;
import cn.zalnera.JSONResult;

import android.content.Context;
import android.content.Intent;

import common.AppConstants;
import cn.zalnera.OKHttpClientFactory;

import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.activity.WytApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import util.StringUtils;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.RequestCallback;
import android.support.v4.content.LocalBroadcastManager;

public class PlayAlbumManager {

    /**
     * Created on the first getInstance call; close sets it back to null, so the next call builds a
     * fresh instance with both lists null.
     */
    private static PlayAlbumManager playAlbumManager;

    /**
     * The list callers read, possibly narrowed by the search overload; null until the first
     * successful load.
     */
    public List<PlayAlbum> playAlbumList = null;
    /**
     * Unfiltered copy made at load time; getRowId searches it first and getOriginalData restores
     * it.
     */
    public List<PlayAlbum> tmpPlayAlbumList = null;

    /**
     * Hold the last multipart body and request built, overwritten by each upload call.
     */
    private RequestBody requestBody;
    private Request request;

    public static PlayAlbumManager getInstance() {
        if (playAlbumManager == null) playAlbumManager = new PlayAlbumManager();
        return playAlbumManager;
    }

    // Stores the server pid locally, notifies listeners and backs up the album's audio files.
    private void doNextAct(Context context, PlayAlbum playAlbum, PlayAudio playAudio) {
        // Persist the server pid on the album row matched by rowid; editPId then mirrors it in
        // playAlbumList.
        HashMap<String, Object> updateMap = new HashMap<String, Object>();
        updateMap.put("rowid", playAlbum.rowid);
        updateMap.put("pid", playAlbum.pid);
        DBSqliteManager.getCurrentSqlite(context).update(updateMap, AppConstants.playAlbumTable(), "rowid");

        editPId(playAlbum.rowid, playAlbum.pid);

        // The local broadcast carries the album itself as the data extra, so PlayAlbum must be a
        // type that Intent extras accept.
        Intent intent = new Intent();
        intent.setAction("com.zalnera.waiyutu.PLAYALBUM_BACKUP");
        intent.putExtra("data", playAlbum);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        // Every audio row of this album gets the same pid, keyed by parent_rowid.
        HashMap<String, Object> updateMap2 = new HashMap<String, Object>();
        updateMap2.put("parent_rowid", playAlbum.rowid);
        updateMap2.put("pid", playAlbum.pid);
        DBSqliteManager.getCurrentSqlite(context).update(updateMap2, AppConstants.playAudioTable(), "parent_rowid");

        // With a single audio given, only that one gets the pid and is backed up; its other fields
        // are used as passed in.
        if (playAudio != null) {
            playAudio.pid = playAlbum.pid;
            PlayAudioManager.getInstance().BackupAudioFile(context, playAudio);
        } else {
            // Back up every audio of the album that has not been uploaded yet (aid == 0)
            HashMap<String, Object> keyMap = new HashMap<String, Object>();
            keyMap.put("parent_rowid", playAlbum.rowid);
            keyMap.put("aid", "0");
            // Rows read here already carry the pid written above, because the audio table update
            // ran first.
            List<Map<String, Object>> _list = DBSqliteManager.getCurrentSqlite(context).query(
                    keyMap, AppConstants.playAudioTable(), "parent_rowid", "aid", "");
            if (_list.size() > 0) {
                for (int i = 0; i < _list.size(); i++) {
                    PlayAudio _item = new PlayAudio();
                    Map<String, Object> _map = _list.get(i);

                    _item.rowid = _map.get("rowid") == null ? "0" : _map.get("rowid").toString();
                    _item.aid = _map.get("aid") == null ? "0" : _map.get("aid").toString();
                    _item.pid = _map.get("pid") == null ? "0" : _map.get("pid").toString();
                    _item.parent_rowid = _map.get("parent_rowid") == null ? "0" : _map.get("parent_rowid").toString();
                    // Numeric columns are parsed as double and then truncated, so a stored "3.0"
                    // gives 3.
                    _item.sort = _map.get("sort") == null ? 0 : (int) Double.parseDouble(_map.get("sort").toString());
                    _item.filename = _map.get("filename") == null ? "" : _map.get("filename").toString();
                    _item.size = _map.get("size") == null ? 0 : (int) Double.parseDouble(_map.get("size").toString());
                    _item.duration = _map.get("duration") == null ? 0 : (int) Double.parseDouble(_map.get("duration").toString());
                    _item.speed = _map.get("speed") == null ? 0 : (int) Double.parseDouble(_map.get("speed").toString());
                    _item.state = _map.get("state") == null ? 0 : (int) Double.parseDouble(_map.get("state").toString());

                    // dir is not read from the row; it is set to the album name for the backup.
                    _item.dir = playAlbum.name;
                    PlayAudioManager.getInstance().BackupAudioFile(context, _item);
                }
            }
        }
    }

    /**
     * Does nothing unless a user is logged in. An album with a positive pid goes straight to
     * doNextAct. Otherwise the server call must succeed first, and the pid and follow-up steps
     * happen later on the callback thread.
     */
    public void BackupAlbum(Context context, PlayAlbum playAlbum, PlayAudio playAudio) {
        if (User.getCurrentUser() == null || !User.getCurrentUser().logined()) {
            return;
        }

        // Albums without a server pid are created on the server first
        if (StringUtils.isEmpty(playAlbum.pid) || !(Double.parseDouble(playAlbum.pid) > 0)) {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            builder.addFormDataPart("user_id", User.getCurrentUser().getUser_id());
            builder.addFormDataPart("access_token", User.getCurrentUser().getAccess_token());

            builder.addFormDataPart("name", playAlbum.name);

            // Cover files are attached only when they exist on disk; the name is always sent.
            File cover = new File(playAlbum.cover);
            if (cover.exists()) builder.addFormDataPart("cover", cover.getName(), RequestBody.create(AppConfig2.mediaTypeOctetStream, cover));
            File cover_thumb = new File(playAlbum.cover_thumb);
            if (cover_thumb.exists()) builder.addFormDataPart("cover_thumb", cover_thumb.getName(), RequestBody.create(AppConfig2.mediaTypeOctetStream, cover_thumb));

            requestBody = builder.build();

            request = new Request.Builder().url(ApiUrls.apiUrl("playalbum_edit")).post(requestBody).build();
            // The call is enqueued asynchronously, so BackupAlbum returns before the pid is known.
            OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(new CallbackWrapper<String>(new RequestCallback<String>() {
                @Override
                public void onReqSuccess(String result) {
                    if (!StringUtils.isEmpty(result)) {
                        JSONResult<PlayAlbum> data = (JSONResult<PlayAlbum>) CommonHelper.fromJson(result, new TypeToken<JSONResult<PlayAlbum>>(){
                        }.getType());
                        // Only code 0 with a data object continues. Any other reply, or
                        // onReqFailed, leaves the album without a pid, and no backup happens.
                        if (data != null && data.code == 0) {
                            if (data.data != null) {
                                playAlbum.pid = data.data.pid;
                                doNextAct(context, playAlbum, playAudio);
                            }
                        }
                    }
                }
                @Override
                public void onReqFailed(String errorMsg) {}
            }));
        } else {
            doNextAct(context, playAlbum, playAudio);
        }
    }

    /**
     * Clears playAlbumList and drops the singleton. After getOriginalData the two list fields
     * point to the same list, so clearing it then also empties tmpPlayAlbumList.
     */
    public void close() {
        if (playAlbumList != null) {
            playAlbumList.clear();
        }
        if (playAlbumManager != null) {
            playAlbumManager = null;
        }
    }

    /**
     * index must be a valid position in playAlbumList. Removes the album's playlist directory,
     * named after the album, then its audio rows and then its album row. The in-memory list keeps
     * the entry.
     */
    public void delete(Context context, int index) {
        if (playAlbumList != null && playAlbumList.size() > 0) {
            PlayAlbum playAlbum = playAlbumList.get(index);
            AppUtils.deletePath(AppConstants.USER_DATA_DIR + User.getCurrentUser().getUser_id() + "/playlist/" + playAlbum.name);
            DBSqliteManager.getCurrentSqlite(context).delete(AppConstants.playAudioTable(), "parent_rowid=?", new String[]{playAlbum.rowid});
            DBSqliteManager.getCurrentSqlite(context).delete(AppConstants.playAlbumTable(), " rowid=?", new String[]{playAlbum.rowid});
        }
    }

    /**
     * Renames the first album whose name equals old_name and returns its index. Returns -1 when
     * nothing matches or either name is empty. Only memory is changed.
     */
    public int editName(String old_name, String new_name) {
        if (playAlbumList != null && playAlbumList.size() > 0 && !StringUtils.isEmpty(old_name) && !StringUtils.isEmpty(new_name)) {
            for (int i = 0; i < playAlbumList.size(); i++) {
                PlayAlbum playAlbum = playAlbumList.get(i);
                if (playAlbum.name.equals(old_name)) {
                    playAlbum.name = new_name;
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Counts the album's audio rows whose aid is "0" and stores that count as nobackup_count in
     * the album row and in the in-memory entry. Then broadcasts the entry's position, which is -1
     * when the album is not in playAlbumList, for example after a search filtered it out.
     */
    public void editNoBackupCnt(Context context, String rowid) {
        if (!StringUtils.isEmpty(rowid)) {
            HashMap<String, Object> keyMap = new HashMap<String, Object>();
            keyMap.put("parent_rowid", rowid);
            keyMap.put("aid", "0");
            List<Map<String, Object>> _list = DBSqliteManager.getCurrentSqlite(context).query(
                    keyMap, AppConstants.playAudioTable(), "parent_rowid", "aid", "");
            int total = _list.size() > 0 ? _list.size() : 0;
            HashMap<String, Object> updateMap = new HashMap<String, Object>();
            updateMap.put("rowid", rowid);
            updateMap.put("nobackup_count", total);
            DBSqliteManager.getCurrentSqlite(context).update(updateMap, AppConstants.playAlbumTable(), "rowid");

            int index = -1;
            if (playAlbumList != null && playAlbumList.size() > 0) {
                for (int i = 0; i < playAlbumList.size(); i++) {
                    PlayAlbum playAlbum = playAlbumList.get(i);
                    if (playAlbum.rowid.equals(rowid)) {
                        playAlbum.nobackup_count = total;
                        index = i;
                        break;
                    }
                }
            }

            Intent intent = new Intent();
            intent.setAction("com.zalnera.waiyutu.PLAYALBUM_NOBACKUPCNT");
            intent.putExtra("position", index);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Memory counterpart of the pid update in doNextAct; only the first entry with a matching
     * rowid changes.
     */
    private void editPId(String rowid, String pid) {
        if (playAlbumList != null && playAlbumList.size() > 0) {
            for (int i = 0; i < playAlbumList.size(); i++) {
                PlayAlbum playAlbum = playAlbumList.get(i);
                if (playAlbum.rowid.equals(rowid)) {
                    playAlbum.pid = pid;
                    break;
                }
            }
        }
    }

    /**
     * Sends name and pid for an album already on the server. No login check is made here, and the
     * reply is ignored.
     */
    public void editPlayAlbum(PlayAlbum playAlbum) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("user_id", User.getCurrentUser().getUser_id());
        builder.addFormDataPart("access_token", User.getCurrentUser().getAccess_token());

        builder.addFormDataPart("name", playAlbum.name);
        builder.addFormDataPart("pid", playAlbum.pid);

        // Only local cover files are uploaded
        if (!StringUtils.isEmpty(playAlbum.cover) && !playAlbum.cover.startsWith(AppConstants.REMOTE_PREFIX)) {
            File cover = new File(playAlbum.cover);
            if (cover.exists())
                builder.addFormDataPart("cover", cover.getName(), RequestBody.create(AppConfig2.mediaTypeOctetStream, cover));
        }

        // cover_thumb follows the same rule as cover: remote paths and missing files are not
        // attached.
        if (!StringUtils.isEmpty(playAlbum.cover_thumb) && !playAlbum.cover_thumb.startsWith(AppConstants.REMOTE_PREFIX)) {
            File cover_thumb = new File(playAlbum.cover_thumb);
            if (cover_thumb.exists())
                builder.addFormDataPart("cover_thumb", cover_thumb.getName(), RequestBody.create(AppConfig2.mediaTypeOctetStream, cover_thumb));
        }

        requestBody = builder.build();

        request = new Request.Builder().url(ApiUrls.apiUrl("playalbum_edit")).post(requestBody).build();
        OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(new CallbackWrapper<String>(new RequestCallback<String>() {
            @Override
            public void onReqSuccess(String result) {}
            @Override
            public void onReqFailed(String errorMsg) {}
        }));
    }

    /**
     * Changes sort on the first entry matching rowid, in memory only.
     */
    public void editSort(String rowid, int sort) {
        if (playAlbumList != null && playAlbumList.size() > 0 && !StringUtils.isEmpty(rowid)) {
            for (int i = 0; i < playAlbumList.size(); i++) {
                PlayAlbum playAlbum = playAlbumList.get(i);
                if (playAlbum.rowid.equals(rowid)) {
                    playAlbum.sort = sort;
                    break;
                }
            }
        }
    }

    /**
     * Returns the index of the updated entry, or -1 when rowid is empty or not found.
     */
    public int editTotal(String rowid, int total) {
        if (!StringUtils.isEmpty(rowid) && playAlbumList != null && playAlbumList.size() > 0) {
            for (int i = 0; i < playAlbumList.size(); i++) {
                PlayAlbum playAlbum = playAlbumList.get(i);
                if (playAlbum.rowid.equals(rowid)) {
                    playAlbum.total = total;
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Restores the unfiltered list after a search; with no copy yet it loads from the database.
     * The restored list is the same object as tmpPlayAlbumList, not a copy.
     */
    public void getOriginalData(Context context) {
        if (tmpPlayAlbumList != null) {
            playAlbumList = tmpPlayAlbumList;
        } else {
            getPlayAlbumList(context);
        }
    }

    public PlayAlbum getPlayAlbum(String name) {
        if (!StringUtils.isEmpty(name) && playAlbumList != null && playAlbumList.size() > 0) {
            for (int i = 0; i < playAlbumList.size(); i++) {
                PlayAlbum playAlbum = playAlbumList.get(i);
                if (playAlbum.name.equals(name)) return playAlbum;
            }
        }
        return null;
    }

    /**
     * Rebuilds both lists from the album table, newest create_time first. When no user is logged
     * in, both lists stay as they were.
     */
    public void getPlayAlbumList(Context context) {
        if (User.getCurrentUser() == null || !User.getCurrentUser().logined()) {
            return;
        }

        playAlbumList = new ArrayList<PlayAlbum>();

        HashMap<String, Object> queryMap = new HashMap<String, Object>();
        List<Map<String, Object>> _list = DBSqliteManager.getCurrentSqlite(context).query(
                queryMap, AppConstants.playAlbumTable(), null, null, " order by create_time DESC");
        if (_list.size() > 0) {
            for (int i = 0; i < _list.size(); i++) {
                Map<String, Object> _map = _list.get(i);
                PlayAlbum _item = new PlayAlbum();
                _item.rowid = _map.get("rowid") == null ? "0" : _map.get("rowid").toString();
                _item.pid = _map.get("pid") == null ? "0" : _map.get("pid").toString();
                _item.name = _map.get("name") == null ? "" : _map.get("name").toString();
                _item.sort = _map.get("sort") == null ? 0 : (int) Double.parseDouble(_map.get("sort").toString());
                // create_time and update_time are truncated to int like the other numeric columns.
                _item.create_time = _map.get("create_time") == null ? 0 : (int) Double.parseDouble(_map.get("create_time").toString());
                _item.update_time = _map.get("update_time") == null ? 0 : (int) Double.parseDouble(_map.get("update_time").toString());
                _item.cover = _map.get("cover") == null ? "" : _map.get("cover").toString();
                _item.cover_thumb = _map.get("cover_thumb") == null ? "" : _map.get("cover_thumb").toString();
                _item.state = _map.get("state") == null ? 0 : (int) Double.parseDouble(_map.get("state").toString());
                _item.total = _map.get("total") == null ? 0 : (int) Double.parseDouble(_map.get("total").toString());
                _item.nobackup_count = _map.get("nobackup_count") == null ? 0 : (int) Double.parseDouble(_map.get("nobackup_count").toString());
                playAlbumList.add(_item);
            }
        }

        // Unfiltered copy, restored by getOriginalData
        tmpPlayAlbumList = new ArrayList<PlayAlbum>();
        // Both lists hold the same PlayAlbum objects, so edits made through either list show in
        // the other.
        tmpPlayAlbumList.addAll(playAlbumList);
    }

    /**
     * Searches the unfiltered copy when it has entries, otherwise playAlbumList. When several
     * albums share a name the last match wins; "0" means no match.
     */
    public String getRowId(String name) {
        String rowid = "0";
        if (tmpPlayAlbumList != null && tmpPlayAlbumList.size() > 0) {
            for (int i = 0; i < getInstance().tmpPlayAlbumList.size(); i++) {
                PlayAlbum playAlbum = tmpPlayAlbumList.get(i);
                if (playAlbum.name.equals(name)) rowid = playAlbum.rowid;
            }
        } else if (playAlbumList != null && playAlbumList.size() > 0) {
            for (int i = 0; i < getInstance().playAlbumList.size(); i++) {
                PlayAlbum playAlbum = playAlbumList.get(i);
                if (playAlbum.name.equals(name)) rowid = playAlbum.rowid;
            }
        }
        return rowid;
    }

    /**
     * Recomputes the album's audio count from the audio table and saves it. Then it refreshes
     * memory and the not-backed-up count, which also sends the PLAYALBUM_NOBACKUPCNT broadcast.
     */
    public void updateAudioNum(Context context, String rowid) {
        HashMap<String, Object> updateMap = new HashMap<String, Object>();
        updateMap.put("parent_rowid", rowid);
        ArrayList<Map<String, Object>> _list = DBSqliteManager.getCurrentSqlite(context).query(
                updateMap, AppConstants.playAudioTable(), "parent_rowid", null, "");
        int total = _list.size() > 0 ? _list.size() : 0;

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("total", total);
        map.put("rowid", rowid);

        DBSqliteManager.getCurrentSqlite(WytApplication.appContext).save(map, AppConstants.playAlbumTable(), "rowid");

        editTotal(rowid, total);
        editNoBackupCnt(context, rowid);
    }

    /**
     * Loads the albums first if none are in memory. Then it keeps only names that contain text in
     * all-lowercase or all-uppercase form: text "Ab" keeps "my ab" and "AB mix" but not "Ab".
     * Repeated calls narrow the already narrowed list until getOriginalData resets it. text must
     * not be null.
     */
    public void getPlayAlbumList(Context context, String text) {
        if (playAlbumList == null) {
            getPlayAlbumList(context);
        }

        if (playAlbumList != null && playAlbumList.size() > 0) {
            List<PlayAlbum> searchPlayAlbumList = new ArrayList<PlayAlbum>();
            for (int i = 0; i < playAlbumList.size(); i++) {
                PlayAlbum playAlbum = playAlbumList.get(i);
                if (!StringUtils.isEmpty(playAlbum.name)) {
                    if (playAlbum.name.contains(text.toLowerCase()) ||
                            playAlbum.name.contains(text.toUpperCase())) {
                        searchPlayAlbumList.add(playAlbum);
                    }
                }
            }
            playAlbumList = searchPlayAlbumList;
        }
    }
}
