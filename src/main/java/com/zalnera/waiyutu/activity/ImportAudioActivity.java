/*
 * Adds audio or lyric files to the play album passed in the "data" extra. The list offers two
 * choices. The first picks a file from storage, asking for storage permission when needed and then
 * opening a system content picker. The second opens ImportAudioDescActivity. A picked file returns
 * in onActivityResult. copyAudioFile checks its extension and copies its bytes into the album's
 * folder under the user's playlist directory. saveAudioRecord then inserts a row for audio files,
 * updates the album's audio count and broadcasts PLAYAUDIO_ADD. Each outcome after the extension
 * check finishes the activity.
 */
package com.zalnera.waiyutu.activity;

import android.support.v4.app.ActivityCompat;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v7.app.AppCompatActivity;

import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.model.DBSqliteManager;
import com.zalnera.waiyutu.model.PlayAlbum;
import com.zalnera.waiyutu.model.PlayAlbumManager;
import com.zalnera.waiyutu.model.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;

import android.support.v4.content.LocalBroadcastManager;
import common.AppConstants;
import cn.zalnera.AppUtils;
import com.gyf.immersionbar.ImmersionBar;
import util.StringUtils;

public class ImportAudioActivity extends AppCompatActivity implements View.OnClickListener {
    private static final int SELECT_AUDIO_KITKAT_REQ_CODE = 0;
    private static final int SELECT_AUDIO_FROM_SDCARD_REQ_CODE = 1;
    private static final int WRITE_EXTERNAL_STORAGE_REQ_CODE = 2;

    private View backButton;
    private TextView titleText;
    private ListView fileList;
    /**
     * The labels set the list length through getCount. The icons array holds more entries than
     * there are labels, so only its first two are shown.
     */
    private String[] optionLabels;
    private int[] optionIcons;
    /**
     * Request code for the audio picker. onActivityResult compares against this field as
     * this.requestCode, because its parameter has the same name.
     */
    private int requestCode = SELECT_AUDIO_FROM_SDCARD_REQ_CODE;
    private PlayAlbum album;
    /**
     * The destination path: first the album folder, then that folder plus the file name.
     * saveAudioRecord reads it after the copy.
     */
    private String targetPath;

    @Override
    protected void onCreate(final Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.activity_import_audio);

        optionLabels = new String[]{getString(R.string.import_audio_sdcard), getString(R.string.import_reciting_desc)};
        optionIcons = new int[]{R.drawable.ic_sdcard, R.drawable.iphone, R.drawable.ic_chrome, R.drawable.ic_firefox,
                R.drawable.ic_ie};

        album = (PlayAlbum) getIntent().getParcelableExtra("data");

        // Makes the status and navigation bars transparent; init applies the settings made before
        // it.
        ImmersionBar statusBar = ImmersionBar.with(this);
        statusBar.transparentStatusBar();
        statusBar.transparentNavigationBar();
        statusBar.init();

        this.backButton = findViewById(R.id.import_back_button);
        this.titleText = (TextView) findViewById(R.id.import_title_text);

        backButton.setOnClickListener(this);
        titleText.setOnClickListener(this);

        this.fileList = (ListView) findViewById(R.id.file_list);

        AudioAdapter adapter = new AudioAdapter();
        fileList.setAdapter(adapter);
        // i is the row position: row 0 picks a file and row 1 opens the description page.
        fileList.setOnItemClickListener((adapterView, view, i, l) -> {
            switch (i) {
                case 0:
                    if (AppUtils.lacksPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, this)) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQ_CODE);
                    } else {
                        openAudioPicker();
                    }
                    break;
                case 1:
                    Intent intent = new Intent(this, ImportAudioDescActivity.class);
                    // The page's own list starts with its Wi-Fi transfer case (0).
                    intent.putExtra("position", i - 1);
                    intent.putExtra("data", album);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        });

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // finishAfterTransition lets any activity transition run in reverse before the page
        // closes.
        if (id == R.id.import_back_button || id == R.id.import_title_text) {
            finishAfterTransition();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == WRITE_EXTERNAL_STORAGE_REQ_CODE) {
            // Both grants are needed, matching the two permissions requested together; otherwise a
            // message is shown and no picker opens.
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                openAudioPicker();
            } else {
                StringUtils.showMessage(this, 0,
                        "\u8bf7\u5728\u5e94\u7528\u7ba1\u7406\u4e2d\u6253\u5f00\u5916\u8bed\u5154\u6587\u4ef6\u8bbf\u95ee\u6743\u9650\uff01");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SELECT_AUDIO_KITKAT_REQ_CODE) {
            if (data == null) {
                return;
            }
            String path = AppUtils.parseUriPath(this, data.getData());
            Uri uri = Uri.parse(path);
            copyAudioFile(uri.getPath(), uri);
        } else if (requestCode == this.requestCode) {
            if (data == null) {
                return;
            }
            // The bytes are read from the URI itself; the parsed path supplies only the file name
            // and extension.
            if (data.getData() != null) {
                Uri uri = data.getData();
                String imageFilePath = AppUtils.parseUriPath(this, data.getData());
                copyAudioFile(imageFilePath, uri);
            }
        }
    }

    private void openAudioPicker() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Uses the requestCode field, so the result is matched by the second branch of
        // onActivityResult.
        startActivityForResult(intent, requestCode);
    }

    private void copyAudioFile(String path, Uri uri) {
        // A path with no dot does nothing: no copy, no tip, and the activity stays open.
        int index = path.lastIndexOf(".");
        if (index > -1) {
            // The extension keeps its dot, so "/storage/music/song.mp3" gives ".mp3". It is
            // compared case-sensitively with the audio extension list and the lyric extension.
            String extension = path.substring(index);
            if (!StringUtils.isEmpty(extension) && (Arrays.asList(AppConstants.AUDIO_EXTENSIONS).contains(extension)
                    || extension.equals(AppConstants.LRC_EXTENSION))) {
                // Expects a logged-in current user and a non-null album, both read directly here.
                String playlistDir = AppConstants.USER_DATA_DIR + User.getCurrentUser().getUser_id()
                        + "/playlist/";
                targetPath = playlistDir + album.name + "/";
                File dir = new File(targetPath);
                // "/storage/music/song.mp3" gives "song.mp3", which is copied to playlistDir +
                // album.name + "/song.mp3".
                String fileName = path.substring(path.lastIndexOf("/") + 1); //xxxx.mp3
                // The album folder must resolve inside the playlist directory and the file inside
                // the album folder. Otherwise the activity closes without copying, so names
                // containing ".." cannot reach other directories.
                if (!isWithin(new File(playlistDir), dir) || !isWithin(dir, new File(dir, fileName))) {
                    this.finish();
                    return;
                }
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                long nowTime = System.currentTimeMillis();
                targetPath += fileName;

                InputStream is = null;
                OutputStream os = null;
                try {
                    is = getContentResolver().openInputStream(uri);
                    os = new FileOutputStream(targetPath);
                    // Copies in 1024-byte chunks until read returns -1, so file size is not
                    // bounded by memory.
                    byte dst[] = new byte[1024];
                    int len;
                    while ((len = is.read(dst)) != -1) {
                        os.write(dst, 0, len);
                    }
                    // Runs inside the try, so a RuntimeException from it, such as a failed
                    // duration read, also reaches the catch below and deletes the copied file.
                    saveAudioRecord(album, fileName, nowTime, extension);
                } catch (Exception e) {
                    e.printStackTrace();
                    // os is set only after the output file was opened, so a failure while opening
                    // the input stream deletes nothing.
                    if (os != null) new File(targetPath).delete();
                    AppUtils.showTip(this, R.anim.push_out_down, "\u5bfc\u5165\u5931\u8d25\uff01");
                    this.finish();
                } finally {
                    // Each stream is closed in its own try, so a failing close does not skip the
                    // other.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                AppUtils.showTip(this, R.anim.push_out_down, "\u6587\u4ef6\u683c\u5f0f\u4e0d\u6b63\u786e\uff01");
                this.finish();
            }
        }
    }

    /**
     * Canonical paths resolve ".." and links. The appended separator keeps a sibling like
     * "playlist2" from matching "playlist", and any IOException counts as outside.
     */
    private static boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Ends the import. Lyric files were only copied; audio files also get a database row. The
     * activity finishes either way.
     */
    private void saveAudioRecord(PlayAlbum album, String fileName, long nowTime, String extension) {
        // Only audio files are recorded in the database
        if (!extension.equals(AppConstants.LRC_EXTENSION)) {
            File f = new File(targetPath);
            if (f.exists()) {
                long duration = 0;
                try {
                    // The value from getAudioDuration is divided by 1000, so 185400 gives 185. An
                    // IOException is rethrown unchecked and handled by copyAudioFile's catch.
                    duration = AppUtils.getAudioDuration(targetPath) / 1000;
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }

                HashMap<String, Object> vals = new HashMap<>();
                // The row points to its album by both pid and rowid. create_time is converted to
                // seconds like the album times.
                vals.put("pid", album.pid);
                vals.put("parent_rowid", album.rowid);
                vals.put("filename", fileName);
                vals.put("create_time", nowTime / 1000);
                vals.put("duration", duration);
                vals.put("size", f.length());
                DBSqliteManager.getCurrentSqlite(this).insert(vals, AppConstants.playAudioTable());
                // Refreshes the album's stored count after the insert, so it includes the new row.
                PlayAlbumManager.getInstance().updateAudioNum(this, album.rowid);

                Intent intent = new Intent();
                intent.setAction("com.zalnera.waiyutu.PLAYAUDIO_ADD");
                // The rowid extra tells receivers which album gained a file.
                intent.putExtra("rowid", album.rowid);
                LocalBroadcastManager.getInstance(WytApplication.appContext).sendBroadcast(intent);
            }
        }
        finish();
    }

    /**
     * Builds one row per label from the desc_item layout, reusing views through a ViewHolder kept
     * as the view's tag.
     */
    private final class AudioAdapter extends BaseAdapter {
        private ImportAudioActivity host;

        AudioAdapter() {
            host = ImportAudioActivity.this;
        }

        @Override
        public int getCount() {
            // The row count follows optionLabels, and is zero if it is unset.
            return optionLabels == null ? 0 : optionLabels.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(host).inflate(R.layout.desc_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.iconView.setImageResource(optionIcons[position]);
            holder.descriptionView.setText(optionLabels[position]);
            // The tip is set or cleared on every bind, because a recycled view may still carry the
            // row-0 tip.
            if (position == 0) {
                holder.labelView.setText(R.string.import_select_file_tip);
            } else {
                holder.labelView.setText("");
            }

            return convertView;
        }

        private final class ViewHolder {
            private TextView descriptionView;
            private TextView labelView;
            private ImageView iconView;

            public ViewHolder(View view) {
                descriptionView = view.findViewById(R.id.desc_description);
                labelView = view.findViewById(R.id.desc_label);
                iconView = view.findViewById(R.id.desc_icon);
            }
        }
    }
}
