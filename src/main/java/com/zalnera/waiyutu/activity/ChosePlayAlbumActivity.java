/*
 * Lets the user choose one of their local play albums as the destination for an audio or lyric
 * file shared to or opened with the app. onCreate lists the albums held by PlayAlbumManager. Once
 * both storage permissions are granted, setupPicker reads the incoming file's Uri and path and
 * installs the row click handler. A tap copies the file into the album's folder under the user's
 * playlist directory. saveToPlaylist then records an audio file in SQLite, updates the album's
 * audio count, broadcasts PLAYAUDIO_ADD and closes the screen.
 */
package com.zalnera.waiyutu.activity;

import android.support.v4.app.ActivityCompat;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.app.AppCompatActivity;

import android.support.v4.content.LocalBroadcastManager;

import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.model.DBSqliteManager;
import com.zalnera.waiyutu.model.PlayAlbum;
import com.zalnera.waiyutu.model.PlayAlbumManager;
import com.zalnera.waiyutu.model.User;

import common.AppConstants;
import cn.zalnera.AppUtils;

import util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ChosePlayAlbumActivity extends AppCompatActivity {

    private TextView titleView;
    private ListView listView;

    /**
     * Built on each tap as the album folder plus the file name. saveToPlaylist reads it after the
     * copy, so it must be set first.
     */
    private String targetPath;
    /**
     * sourcePath supplies the file name and extension, while sourceUri is the source of the bytes.
     * Both must be set for a tap to do anything.
     */
    private String sourcePath;
    private Uri    sourceUri;
    private String action;
    private Bundle extras;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chose_play_album);

        ImageButton backBtn = findViewById(R.id.top_back_btn_layout);
        // No back button is shown, so the screen is left by an import or by the system back key.
        backBtn.setVisibility(View.GONE);

        Button action = findViewById(R.id.top_action);
        action.setVisibility(View.GONE);

        titleView = findViewById(R.id.top_title);
        titleView.setText(R.string.activity_title_selectdir);
        titleView.getPaint().setFakeBoldText(true);
        titleView.setTextSize(17);

        listView = findViewById(R.id.item_list);

        // Loads the shared album list only when it has not been loaded yet. The adapter reads that
        // list on every count and bind instead of keeping its own copy.
        if (PlayAlbumManager.getInstance().playAlbumList == null) {
            PlayAlbumManager.getInstance().getPlayAlbumList(this);
        }

        AlbumNameAdapter adapter = new AlbumNameAdapter();
        listView.setAdapter(adapter);

        // setupPicker runs at once only when both storage permissions are held. Otherwise it waits
        // for onRequestPermissionsResult with request code 2.
        if (!AppUtils.lacksPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, this) && !AppUtils.lacksPermission(Manifest.permission.READ_EXTERNAL_STORAGE, this)) {
            setupPicker();
        } else {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE }, 2);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 2:
                // Both permissions must come back granted. A denial only shows the toast and
                // leaves the list without a click handler, so taps do nothing.
                if (grantResults.length == 2
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    setupPicker();
                } else {
                    // 权限不足
                    StringUtils.showToast(this, Toast.LENGTH_SHORT, "请在应用管理中打开外语兔文件访问权限！");
                }
                break;
        }
    }

    private void setupPicker() {
        // The action of the launching intent decides where the file comes from: EXTRA_STREAM for
        // ACTION_SEND and the intent data for ACTION_VIEW. Any other action leaves both source
        // fields null.
        action = getIntent().getAction();

        if (Intent.ACTION_SEND.equals(action)) {
            extras = getIntent().getExtras();
            if (extras.containsKey(Intent.EXTRA_STREAM)) {
                try {
                    // 获取资源路径
                    Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
                    sourceUri = uri;
                    if (uri != null) {
                        sourcePath = AppUtils.parseUriPath(this, uri);
                    }

                } catch (Exception e) {
                    // A failure is only logged and leaves sourcePath null, so later taps do
                    // nothing.
                    Log.e(this.getClass().getName(), e.toString());
                }
            }

        } else if (Intent.ACTION_VIEW.equals(action)) {

            // 获取资源路径
            Uri uri = getIntent().getData();
            sourceUri = uri;
            if (uri != null) {
                // The raw Uri path is used as is unless its last segment starts with "audio:", as
                // in a path ending in /audio:42. Such a path is resolved through parseUriPath
                // instead.
                sourcePath = uri.getPath();

                String filename = sourcePath.substring(sourcePath.lastIndexOf("/") + 1);
                if (filename.startsWith("audio:")) {
                    sourcePath = AppUtils.parseUriPath(this, sourceUri);
                }
            }
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The id equals the position because getItemId returns it. The album is fetched
                // before the checks below.
                int position = (int)l;

                PlayAlbum album = PlayAlbumManager.getInstance().playAlbumList.get(position);
                if (position > -1
                        && !StringUtils.isEmpty(sourcePath)
                        && sourceUri != null) {

                    // 获取文件后缀
                    int idx = sourcePath.lastIndexOf(".");
                    // The extension keeps its dot, so song.mp3 gives ".mp3", which is matched
                    // against AUDIO_EXTENSIONS or LRC_EXTENSION. A path without a dot is ignored
                    // with no message.
                    if (idx > -1) {
                        String ext = sourcePath.substring(idx);
                        if (!StringUtils.isEmpty(ext)
                                && (Arrays.asList(AppConstants.AUDIO_EXTENSIONS).contains(ext) || ext.equals(AppConstants.LRC_EXTENSION))) {
                            targetPath = AppConstants.USER_DATA_DIR + User.getCurrentUser().getUser_id() + "/playlist/" + album.name + "/";

                            // 创建目录
                            File directory = new File(targetPath);
                            if (!directory.exists()) {
                                directory.mkdirs();
                            }

                            // 入库文件创建时间
                            long created_time = System.currentTimeMillis();

                            String name = sourcePath.substring(sourcePath.lastIndexOf("/") + 1);
                            targetPath += name;
                            // Records whether the target existed before the copy, so a failure
                            // deletes only a file this import created and never an earlier file of
                            // the same name.
                            final boolean created = !new File(targetPath).exists();
                            try {
                                // 打开源文件
                                ContentResolver resolver = getContentResolver();
                                // try-with-resources closes both streams before saveToPlaylist
                                // runs. FileOutputStream replaces any existing file at the target
                                // with the copied bytes.
                                try (InputStream is = resolver.openInputStream(sourceUri);
                                     // 创建指定路径的文件
                                     FileOutputStream os = new FileOutputStream(targetPath)) {

                                    // 往目标文件中写入数据
                                    byte[] buffer = new byte[1024];
                                    int length = -1;
                                    // Copies in chunks of up to 1024 bytes until read returns -1
                                    // at the end of the stream.
                                    while ((length = is.read(buffer)) != -1) {
                                        os.write(buffer, 0, length);
                                    }
                                }

                                saveToPlaylist(album, name, created_time, ext);

                            } catch (Exception ex) {
                                // This also catches the RuntimeException that saveToPlaylist
                                // throws when the duration cannot be read, so such a file is
                                // removed too if it was new.
                                ex.printStackTrace();
                                if (created) new File(targetPath).delete();
                                AppUtils.showMessage(ChosePlayAlbumActivity.this, R.color.colorAccent, "文件导入失败！");
                            }

                        } else {
                            AppUtils.showMessage(ChosePlayAlbumActivity.this, R.color.colorAccent, "文件格式不正确！");
                        }
                    }
                }
            }
        });

    }

    private void saveToPlaylist(PlayAlbum album, String name, long created_time, String ext) {
        // Lyric files are copied but not recorded, and the screen still closes. Only other
        // extensions get a database row.
        if (!ext.equals(AppConstants.LRC_EXTENSION)) {
            File file = new File(targetPath);
            if (file.exists()) {
                long duration;
                try {
                    // The duration comes back in milliseconds and is stored in whole seconds, so
                    // 185400 becomes 185. create_time below is likewise converted from
                    // milliseconds to seconds.
                    duration = AppUtils.getAudioDuration(targetPath) / 1000L;
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                // 保存到数据库
                Map<String, Object> setMap_audio = new HashMap<>();
                setMap_audio.put("pid", album.pid);
                setMap_audio.put("parent_rowid", album.rowid);
                setMap_audio.put("filename", name);
                setMap_audio.put("create_time", (long)(created_time / 1000));
                setMap_audio.put("duration", duration);
                // size is the copied file's length in bytes.
                setMap_audio.put("size", file.length());
                DBSqliteManager.getCurrentSqlite(this).insert(setMap_audio, AppConstants.playAudioTable());

                // 更新专辑下的音频数目
                PlayAlbumManager.getInstance().updateAudioNum(this, album.rowid);

                // 发送广播通知音频已添加
                Intent intent = new Intent();
                intent.setAction("com.zalnera.waiyutu.PLAYAUDIO_ADD");
                intent.putExtra("rowid", album.rowid);
                // Sent through the application context and carries the album's rowid.
                LocalBroadcastManager.getInstance(WytApplication.appContext).sendBroadcast(intent);
            }
        }

        // Runs on every call, so one successful import ends the screen.
        finish();
    }

    /*
     * 列表数据适配器
     */
    final class AlbumNameAdapter extends BaseAdapter {

        private ChosePlayAlbumActivity activity;

        AlbumNameAdapter() {
            activity = ChosePlayAlbumActivity.this;
        }

        @Override
        public int getCount() {
            return PlayAlbumManager.getInstance().playAlbumList == null ? 0 : PlayAlbumManager.getInstance().playAlbumList.size();
        }

        @Override
        public Object getItem(int i) {
            // Rows are never looked up through getItem. getView and the click handler index the
            // shared list directly.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            NameViewHolder viewHolder;
            if (view == null) {
                view = LayoutInflater.from(activity).inflate(R.layout.item_folder, viewGroup, false);
                viewHolder = new NameViewHolder(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (NameViewHolder) view.getTag();
            }

            // Reads by position from the same shared list whose size getCount returned.
            PlayAlbum album = PlayAlbumManager.getInstance().playAlbumList.get(i);
            viewHolder.name.setText(album.name);

            return view;
        }

        private final class NameViewHolder {
            private TextView name;

            public NameViewHolder(View v) {
                name = v.findViewById(R.id.album_item_name);
            }
        }
    }

}
