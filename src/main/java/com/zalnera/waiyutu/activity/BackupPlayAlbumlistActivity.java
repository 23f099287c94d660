/*
 * Shows the albums the user has stored on the server and lets them be restored to the device one
 * album at a time. onCreate registers a local receiver for download progress and posts
 * playalbum_backup_list. AlbumListCallback fills albumList, which AlbumAdapter draws in one of
 * three states: backed up, backing up with a donut, or ready to start. A tap on a row or its
 * button runs downloadAlbum, which checks the local SQLite row, marks the album as backing up and
 * calls startBackup to fetch the album's audio list and queue downloads. Progress broadcasts keyed
 * by pid then update the album objects and repaint only the matching visible row.
 */
package com.zalnera.waiyutu.activity;

import cn.zalnera.ApiUrls;
import helper.CommonHelper;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v7.app.AppCompatActivity;

import android.support.v4.content.LocalBroadcastManager;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.model.DBSqliteManager;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.PlayAlbum;
import com.zalnera.waiyutu.model.PlayAudio;
import com.zalnera.waiyutu.model.PlayAudioManager;
import com.zalnera.waiyutu.model.User;

import cn.zalnera.OKHttpClientFactory;
import common.AppConstants;
import cn.zalnera.AppUtils;

import okhttp3.FormBody;
import okhttp3.Request;

import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.RequestCallback;
import util.StringUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The class implements the receiver callback so WytBroadcastReceiver can pass progress intents to
 * onIntentReceived. All album state lives in the PlayAlbum objects of albumList, which change on
 * taps, on replies and on broadcasts.
 */
public class BackupPlayAlbumlistActivity extends AppCompatActivity implements WytBroadcastReceiver.IntentCallback {

    private TextView titleView;
    private ListView listView;

    private AlbumAdapter adapter;
    /**
     * AlbumListCallback fills this list in place rather than assigning a new one, so the adapter,
     * which reads this field on every call, sees the new rows after notifyDataSetChanged.
     */
    private List<PlayAlbum> albumList = new ArrayList<>();
    /**
     * Holds each album's state just before a tap changed it, keyed by pid, and onReqFailed reads
     * it back. A later tap on the same album overwrites the entry.
     */
    private final Map<String, Integer> stateBeforeBackup = new HashMap<>();

    /**
     * The list request and every audio-list request are stored here and in call, each new one
     * replacing the last. Nothing reads them after the request is enqueued.
     */
    private FormBody request;
    private Request call;

    private WytBroadcastReceiver receiver;
    private LocalBroadcastManager localBroadcast;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_playalbum_list);

        // The receiver is registered before the list request is sent and is removed in onDestroy.
        // It listens only for the progress action.
        receiver = new WytBroadcastReceiver(this);
        localBroadcast = LocalBroadcastManager.getInstance(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalnera.waiyutu.PLAYALBUM_DOWNLOAD_PROGRESS");
        localBroadcast.registerReceiver(receiver, intentFilter);

        ImageButton backBtn = findViewById(R.id.top_back_btn_layout);
        backBtn.setOnClickListener(new BackClickListener(this));

        Button action = findViewById(R.id.top_action);
        action.setVisibility(View.GONE);

        titleView = findViewById(R.id.top_title);
        titleView.setText(R.string.pa_datumku_manager);
        titleView.getPaint().setFakeBoldText(true);
        titleView.setTextSize(17);

        listView = findViewById(R.id.album_list);
        adapter = new AlbumAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AlbumItemClickListener(this));

        // 请求api数据
        FormBody.Builder builder2 = new FormBody.Builder();
        // The list request carries only the current user's id and access token as form fields. Its
        // reply reaches AlbumListCallback through CallbackWrapper.
        builder2.add("user_id", User.getCurrentUser().getUser_id());
        builder2.add("access_token", User.getCurrentUser().getAccess_token());
        request = builder2.build();

        Request.Builder builder = new Request.Builder();
        builder.post(request);
        builder.url(ApiUrls.apiUrl("playalbum_backup_list"));
        call = builder.build();
        OKHttpClientFactory.getAsyncHttpClient().newCall(call).enqueue(new CallbackWrapper<>(new AlbumListCallback(this)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null && localBroadcast != null) {
            localBroadcast.unregisterReceiver(receiver);
        }
    }

    /*
     * 播放专辑列表数据适配器
     */
    final class AlbumAdapter extends BaseAdapter implements View.OnClickListener {

        private BackupPlayAlbumlistActivity activity;

        AlbumAdapter() {
            activity = BackupPlayAlbumlistActivity.this;
        }

        @Override
        public int getCount() {
            return albumList == null ? 0 : albumList.size();
        }

        @Override
        public Object getItem(int i) {
            return albumList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are just positions, and nothing looks albums up by id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            AlbumViewHolder viewHolder;
            // A recycled row keeps its AlbumViewHolder in the view tag, so findViewById runs only
            // when a row is first inflated.
            if (view == null) {
                view = LayoutInflater.from(activity).inflate(R.layout.backup_item_play_album, viewGroup, false);
                viewHolder = new AlbumViewHolder(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (AlbumViewHolder) view.getTag();
            }

            PlayAlbum album = (PlayAlbum)getItem(i);
            // When the cover or name is empty, the view keeps whatever it showed before, which for
            // a recycled row is the previous album's value.
            if (!StringUtils.isEmpty(album.cover_thumb)) {
                ImageLoader.getInstance().displayImage(album.cover_thumb, viewHolder.cover);
            }
            if (!StringUtils.isEmpty(album.name)) {
                viewHolder.name.setText(album.name);
            }

            // Every bind first resets the button, the donut and the listener, because a recycled
            // row may carry another album's state. The button's tag is set to this position so
            // onClick can read it.
            viewHolder.progress.setVisibility(View.GONE);
            viewHolder.action.setVisibility(View.VISIBLE);
            viewHolder.action.setOnClickListener(null);
            viewHolder.action.setTag(i);
            // pa_sum_count is formatted with the album's total, so a total of 12 fills its
            // placeholder with 12. The expired branch below replaces this text with the same count
            // plus a suffix.
            viewHolder.count.setText(String.format(BackupPlayAlbumlistActivity.this.getString(R.string.pa_sum_count), album.total));
            viewHolder.name.setTextColor(activity.getColor(R.color.col_131313));

            // The row is chosen by state. STATE_BACKED_UP shows the done icon with no click
            // listener. STATE_BACKING_UP hides the button and shows the donut at progress out of
            // max_progress. Any other state shows the start icon.
            if (album.state == AppConstants.STATE_BACKED_UP) {
                viewHolder.action.setImageResource(R.mipmap.backup_done);
            } else {
                if (album.state == AppConstants.STATE_BACKING_UP) {
                    viewHolder.action.setVisibility(View.GONE);
                    viewHolder.progress.setVisibility(View.VISIBLE);
                    viewHolder.progress.setMax(album.max_progress);
                    viewHolder.progress.setProgress(album.progress);
                } else {
                    viewHolder.action.setImageResource(R.mipmap.backup_start);

                    // The start button gets a listener only when the album has at least one audio
                    // and valid equals 1. Otherwise the button is hidden, the count gains the
                    // expired suffix and the name turns grey. For example, total 0 with valid 1 is
                    // drawn the same as an expired album.
                    if (album.total > 0 && album.valid == 1) {
                        viewHolder.action.setVisibility(View.VISIBLE);
                        viewHolder.action.setOnClickListener(this);

                    } else {
                        // 过期专辑不允许备份
                        viewHolder.action.setVisibility(View.GONE);
                        viewHolder.count.setText(String.format(BackupPlayAlbumlistActivity.this.getString(R.string.pa_sum_count), album.total) + " （已过期）");
                        viewHolder.name.setTextColor(activity.getColor(R.color.col_d8d8d8));
                    }
                }
            }

            return view;
        }

        @Override
        public void onClick(View view) {
            // Only the row button carries this listener, and its tag holds the position set in
            // getView or refreshItem.
            if (view.getId() == R.id.item_download) {
                int position = (int)view.getTag();

                // 参数验证
                if (position > -1) {
                    downloadAlbum(position);
                }
            }
        }

        /*
         * 刷新列表中的item
         */
        public void refreshItem(int position) {
            // Turns the list position into an index among the visible children, so position 7 with
            // first visible 5 gives child 2. A row that is off screen yields null and is skipped,
            // and getView draws it when it scrolls back in.
            View v = listView.getChildAt(position - listView.getFirstVisiblePosition());
            if (v != null) {
                AlbumViewHolder holder = (AlbumViewHolder)v.getTag();
                if (holder != null) {
                    PlayAlbum dangerous = albumList.get(position);

                    // Repeats getView's logic for the button and the donut but leaves the count
                    // text and the name colour alone. It suits state and progress changes on a row
                    // that is already bound.
                    holder.progress.setVisibility(View.GONE);
                    holder.action.setVisibility(View.VISIBLE);
                    holder.action.setOnClickListener(null);
                    holder.action.setTag(position);

                    if (dangerous.state == AppConstants.STATE_BACKED_UP) {
                        holder.action.setImageResource(R.mipmap.backup_done);
                    } else {
                        if (dangerous.state == AppConstants.STATE_BACKING_UP) {
                            holder.action.setVisibility(View.GONE);

                            holder.progress.setVisibility(View.VISIBLE);
                            holder.progress.setMax(dangerous.max_progress);
                            holder.progress.setProgress(dangerous.progress);
                        } else {
                            holder.action.setImageResource(R.mipmap.backup_start);

                            if (dangerous.total > 0 && dangerous.valid == 1) {
                                holder.action.setVisibility(View.VISIBLE);
                                holder.action.setOnClickListener(this);
                            } else {
                                // 过期专辑或其他
                                holder.action.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Holds the five views of one row. It is built once per inflated view and kept in the
         * view's tag.
         */
        private final class AlbumViewHolder {
            private RoundedImageView cover;
            private TextView name;
            private TextView count;
            private ImageButton action;
            private DonutProgress progress;  // 下载进度

            public AlbumViewHolder(View v) {
                cover = v.findViewById(R.id.item_cover);
                name = v.findViewById(R.id.item_name);
                count = v.findViewById(R.id.item_model);
                action = v.findViewById(R.id.item_download);
                progress = v.findViewById(R.id.download_progress);
                progress.setStartingDegree(270);
            }
        }
    }

    /*
     * 响应下载相关广播
     *
     *   com.zalnera.waiyutu.PLAYALBUM_DOWNLOAD_PROGRESS 下载进度
     *
     */
    @Override
    public void onIntentReceived(Intent intent) {
        // Intents without an action are ignored. The switch handles only the progress action the
        // receiver was registered for.
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        String pid = null;
        int total = 0;
        int cnt = 0;
        switch (action) {
            case "com.zalnera.waiyutu.PLAYALBUM_DOWNLOAD_PROGRESS":
                pid = intent.getStringExtra("pid");
                // Missing extras default to 0, so an intent without total and cnt also satisfies
                // total == cnt below.
                total = intent.getIntExtra("total", 0);
                cnt = intent.getIntExtra("cnt", 0);
                if (!StringUtils.isEmpty(pid) && albumList != null && albumList.size() > 0) {
                    // A linear scan finds the first album whose pid matches. Only that album is
                    // updated and only its row is repainted.
                    for (int i = 0; i < albumList.size(); i++) {
                        PlayAlbum album = albumList.get(i);
                        if (album.pid.equals(pid)) {
                            album.max_progress = total;
                            album.progress = cnt;
                            // Completion is detected by equal counts: total 12 with cnt 12 marks
                            // the album backed up. Any other pair leaves the state unchanged, so
                            // the donut keeps showing cnt out of total.
                            if (total == cnt) album.state = AppConstants.STATE_BACKED_UP;
                            adapter.refreshItem(i);
                            break;
                        }
                    }
                }

                break;
        }
    }

    private void downloadAlbum(int position) {
        // 通知开始下载了
        Intent intent = new Intent();
        // The start broadcast is sent before any check, so listeners receive it even when the
        // album is expired or already current.
        intent.setAction("com.zalnera.waiyutu.START_PLAYALBUM_DOWNLOAD");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        PlayAlbum album = albumList.get(position);
        // The state is saved on every tap, including taps that end in the forbidden message or
        // send no request.
        stateBeforeBackup.put(album.pid, album.state);
        if (album.total > 0 && album.valid == 1) {
            HashMap<String, Object> setMap = new HashMap<>();
            setMap.put("pid", album.pid);
            // Looks up a local play-album row with this pid. A match means the album was restored
            // before.
            ArrayList<Map<String,Object>> dangerous = DBSqliteManager.getCurrentSqlite(this).query(setMap, AppConstants.playAlbumTable(), "pid", null, null);
            if (dangerous.size() > 0) {
                Map<String,Object> dbmap = dangerous.get(0);
                // update_time may come back as number text such as "1500.0", so it is parsed as a
                // double and truncated to 1500. A missing value counts as 0.
                int update_time = dbmap.get("update_time") != null ? (int) Double.parseDouble(dbmap.get("update_time").toString()) : 0;
                // A local copy is refreshed only when the server's update_time is newer. Local
                // 1500 against server 1600 reruns startBackup with reBackup true. When the times
                // are equal or the server's is older, nothing happens and the row stays as it was.
                if (update_time < album.update_time) {
                    album.state = AppConstants.STATE_BACKING_UP;
                    // The donut shows 10 against the album's current max_progress until the first
                    // progress broadcast replaces both values.
                    album.progress = 10;
                    adapter.refreshItem(position);
                    startBackup(position, true);
                }
            } else {
                // With no local row, startBackup is called with reBackup false so it creates the
                // album locally first.
                album.state = AppConstants.STATE_BACKING_UP;
                album.progress = 10;
                adapter.refreshItem(position);
                startBackup(position, false);
            }
        } else {
            // This message covers albums with no audio or with valid other than 1. Their state is
            // left unchanged.
            AppUtils.showMessage(this, R.color.colorAccent, getString(R.string.pa_backup_forbiden));
        }
    }

    private void startBackup(int position, boolean reBackup) {
        // Returns before doing anything when there is no logged-in user, leaving whatever state
        // downloadAlbum set.
        if (User.getCurrentUser() == null || !User.getCurrentUser().logined() || albumList == null) return;

        Map<String, Object> setMap = new HashMap<>();
        PlayAlbum album = albumList.get(position);
        // A first restore writes the album row with create and update times in seconds since the
        // epoch, creates the album's folder under the user's playlist directory and broadcasts
        // PLAYALBUM_EDIT with the pid. A re-backup skips all three and only requests the audio
        // list.
        if (reBackup == false) {
            long current = System.currentTimeMillis() / 1000L;
            setMap = new HashMap<>();
            setMap.put("pid", album.pid);
            setMap.put("name", album.name);
            setMap.put("create_time", current);
            setMap.put("update_time", current);
            setMap.put("cover_thumb", album.cover_thumb);
            setMap.put("cover", album.cover);
            DBSqliteManager.getCurrentSqlite(this).insert(setMap, AppConstants.playAlbumTable());

            // 创建专辑目录
            File directory = new File(AppConstants.USER_DATA_DIR + User.getCurrentUser().getUser_id() + "/playlist/" + album.name + "/");
            // The folder is named after album.name, the same value later stored in each audio's
            // dir field.
            if (!directory.exists()) {
                directory.mkdirs();
            }

            // 通知创建专辑
            Intent intent = new Intent();
            intent.setAction("com.zalnera.waiyutu.PLAYALBUM_EDIT");
            intent.putExtra("pid", album.pid);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }

        // 请求api数据
        FormBody.Builder builder2 = new FormBody.Builder();
        // The audio-list request adds the album's pid to the user's id and token.
        builder2.add("user_id", User.getCurrentUser().getUser_id());
        builder2.add("access_token", User.getCurrentUser().getAccess_token());
        builder2.add("pid", album.pid);
        request = builder2.build();

        Request.Builder builder = new Request.Builder();
        builder.post(request);
        builder.url(ApiUrls.apiUrl("playalbum_backup_audiofiles"));
        call = builder.build();
        OKHttpClientFactory.getAsyncHttpClient().newCall(call).enqueue(new CallbackWrapper<>(new RequestCallback() {
            @Override
            public void onReqSuccess(Object result) {
                String jsonData = (String) result;
                if (!StringUtils.isEmpty(jsonData)) {
                    // The reply is read with AlbumListTypeToken as a JSONResult holding a list of
                    // PlayAudio, so data can be cast to that list.
                    Type objType = new AlbumListTypeToken().getType();
                    JSONResult object = (JSONResult) CommonHelper.fromJson(jsonData, objType);

                    if (object != null && object.code == 0) {
                        if (object.data != null) {
                            List<PlayAudio> list = (List<PlayAudio>)object.data;
                            // Each audio is tagged with the album name as its dir before the list
                            // is handed to PlayAudioManager together with the pid.
                            for (int i = 0; i < list.size(); i++) {
                                PlayAudio audio = list.get(i);
                                audio.dir = album.name;
                            }

                            // 创建下载任务
                            PlayAudioManager.getInstance().AddDwonloadLine(BackupPlayAlbumlistActivity.this, list, album.pid);

                        } else {
                            // A reply with no data leaves nothing to download, so the album is
                            // marked backed up at once.
                            album.state = AppConstants.STATE_BACKED_UP;
                            adapter.refreshItem(position);
                        }
                    }
                }

            }

            // Failures restore the album's state from before the tap and show the error.
            @Override
            public void onReqFailed(Object errorMsg) {
                // The saved state is the one from the latest tap. If none was saved, the state is
                // left as it is, and the row is repainted in either case.
                Integer previous = stateBeforeBackup.get(album.pid);
                if (previous != null) {
                    album.state = previous;
                }
                adapter.refreshItem(position);
                AppUtils.showMessage(BackupPlayAlbumlistActivity.this, R.color.colorAccent, String.valueOf(errorMsg));
            }
        }));
    }

    /** Closes the screen. */
    private static final class BackClickListener implements View.OnClickListener {
        private final BackupPlayAlbumlistActivity activity;

        BackClickListener(BackupPlayAlbumlistActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            activity.finish();
        }
    }

    /** Tapping an album's row restores it, as its button does. */
    private static final class AlbumItemClickListener implements AdapterView.OnItemClickListener {
        private final BackupPlayAlbumlistActivity activity;

        AlbumItemClickListener(BackupPlayAlbumlistActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // This reaches downloadAlbum even for backed-up rows, whose button has no listener.
            activity.downloadAlbum(position);
        }
    }

    /** Lists the albums the user has on the server (playalbum_backup_list). */
    private static final class AlbumListCallback implements RequestCallback<String> {
        private final BackupPlayAlbumlistActivity activity;

        AlbumListCallback(BackupPlayAlbumlistActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReqSuccess(String result) {
            // An empty body gives no reply. Gson parses with the full generic type, so data holds
            // PlayAlbum objects.
            JSONResult<List<PlayAlbum>> reply = StringUtils.isEmpty(result) ? null : new Gson().fromJson(result,
                    new TypeToken<JSONResult<List<PlayAlbum>>>() {}.getType());
            // Only a reply with code 0 and data replaces the rows. Any other reply keeps the rows
            // already shown.
            if (reply != null && reply.code == 0 && reply.data != null) {
                activity.albumList.clear();
                activity.albumList.addAll(reply.data);
                activity.adapter.notifyDataSetChanged();
            }
        }

        /**
         * Failures are ignored, so the list keeps whatever it held before.
         */
        @Override
        public void onReqFailed(String errorMsg) {
        }
    }

    /** The reply of playalbum_backup_audiofiles: the album's audio. */
    private static final class AlbumListTypeToken extends TypeToken<JSONResult<List<PlayAudio>>> {
    }
}
