/*
 * Lets the user create a play album, or edit the one passed in the "data" extra, by choosing a
 * name and a cover image. onCreate fills the form from that album. The cover label asks for
 * storage permission when it is missing and then opens an image picker. onActivityResult hands the
 * chosen file to loadCover, which saves a full cover and a thumbnail and keeps their paths in
 * fields. Confirming checks the name, writes the row through DBSqliteManager, renames or creates
 * the album folder under the user's playlist directory, reloads PlayAlbumManager and sends a local
 * PLAYALBUM_EDIT broadcast before finishing.
 */
package com.zalnera.waiyutu.activity;

import android.support.v4.app.ActivityCompat;

import cn.zalnera.AppConfig2;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v7.app.AppCompatActivity;
import android.support.constraint.ConstraintLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.model.DBSqliteManager;
import com.zalnera.waiyutu.model.PlayAlbum;
import com.zalnera.waiyutu.model.PlayAlbumManager;
import com.zalnera.waiyutu.model.User;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import android.support.v4.content.LocalBroadcastManager;
import common.AppConstants;
import cn.zalnera.AppUtils;
import util.StringUtils;

public class CreatePlayAlbumActivity extends AppCompatActivity implements View.OnClickListener {
    private static final int SELECT_IMAGE_KITKAT_REQ_CODE = 0;
    private static final int SELECT_IMAGE_FROM_FILE_REQ_CODE = 1;
    private static final int WRITE_EXTERNAL_STORAGE_REQ_CODE = 2;

    private ImageView coverImage;
    private ImageButton backButton;
    private TextView confirmButton;
    private TextView coverLabel;
    private EditText nameEdit;
    /**
     * Null when creating a new album. When editing, onClick overwrites its name and cover fields
     * in place before the database write.
     */
    private PlayAlbum album;
    /**
     * The album's name before confirming, set in onClick and read by renameAlbumFile to find the
     * folder to move.
     */
    private String oldName;
    /**
     * The user's playlist folder, built in onClick; renameAlbumFile and the folder check both need
     * it set first.
     */
    private String albumDir;
    private String parentId;
    /**
     * The cover and thumbnail paths are set only once loadCover has a decoded bitmap, so while
     * coverPath is empty a new album cannot be confirmed.
     */
    private String coverPath;
    private String coverThumbPath;

    @Override
    protected void onCreate(final Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.activity_create_playalbum);

        album = (PlayAlbum) getIntent().getParcelableExtra("data");
        if (album != null && !StringUtils.isEmpty(album.pid)) {
            parentId = album.pid;
        }
        // A new album, or an album without a pid, falls back to "0", so onClick skips the
        // pid-based update for it.
        if (StringUtils.isEmpty(parentId)) {
            parentId = "0";
        }

        coverImage = (ImageView) findViewById(R.id.create_playalbum_cover_image);

        backButton = (ImageButton) findViewById(R.id.back_button);
        coverLabel = (TextView) findViewById(R.id.create_playalbum_cover_label);
        confirmButton = (TextView) findViewById(R.id.confirm_create_button);

        backButton.setOnClickListener(this);
        coverLabel.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        nameEdit = (EditText) findViewById(R.id.create_playalbum_name);

        // The back button is moved down by topPadding and the cover image is made taller by the
        // same amount, so both shift together with the status bar height.
        float topHeight = AppUtils.getStatusBarHeight(this);
        int topPadding = AppUtils.dpToPx(this, topHeight);

        ConstraintLayout.LayoutParams topParams = (ConstraintLayout.LayoutParams) backButton.getLayoutParams();
        topParams.setMargins(0, topPadding, 0, 0);

        ViewGroup.LayoutParams params = coverImage.getLayoutParams();
        params.height = AppUtils.dpToPx(this, 160) + topPadding;
        params.width = WytApplication.screenWidth;
        coverImage.setLayoutParams(params);

        if (this.album != null) {
            coverLabel.setText(R.string.modify_cover);
            if (!StringUtils.isEmpty(album.name)) {
                nameEdit.setText(album.name);
                // Puts the cursor after the existing name.
                nameEdit.setSelection(album.name.length());
            }
            if (!StringUtils.isEmpty(album.cover)) {
                // Remote covers are loaded as they are, local ones get the local prefix
                if (album.cover.startsWith(AppConstants.REMOTE_PREFIX)) {
                    ImageLoader.getInstance().displayImage(album.cover, coverImage);
                } else {
                    ImageLoader.getInstance().displayImage(AppConfig2.fileUriPrefix + album.cover, coverImage);
                }

            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_button) {
            this.finish();
        } else if (id == R.id.confirm_create_button) {
            // glsx holds the entered name, or "" when the field has no text, which the empty check
            // below rejects.
            String glsx = "";
            if (nameEdit.getText() != null) {
                glsx = nameEdit.getText().toString();
            }
            // Only a new album must have a cover; an edited album keeps its stored cover when no
            // new image was picked.
            if (album == null && StringUtils.isEmpty(coverPath)) {
                AppUtils.showTip(this, R.anim.push_out_down, getString(R.string.select_cover_tip));
                return;
            }
            if (StringUtils.isEmpty(glsx)) {
                AppUtils.showTip(this, R.anim.push_out_down, getString(R.string.playalbum_name_empty_tip));
                return;
            }
            // Names longer than 24 characters are refused: 25 characters shows the exceed tip,
            // while 24 characters passes.
            if (!StringUtils.isEmpty(glsx) && glsx.length() > 24) {
                AppUtils.showTip(this, R.anim.push_out_down, getString(R.string.playalbum_name_exceed_tip));
                return;
            }
            // Without a logged-in user the click does nothing, because the playlist folder path
            // needs the user id.
            if (User.getCurrentUser() == null || !User.getCurrentUser().logined()) {
                return;
            }
            albumDir = AppConstants.USER_DATA_DIR + User.getCurrentUser().getUser_id() + "/playlist/";

            HashMap<String, Object> kv = new HashMap<>();
            // Times are stored in whole seconds, so 1234567 ms becomes 1234.
            long nowTime = System.currentTimeMillis() / 1000;
            kv.put("name", glsx);
            // oldName must be captured before album.name is overwritten, or renameAlbumFile would
            // see two equal names and skip the move.
            if (album != null) {
                oldName = album.name;
                album.name = glsx;
            }

            // The cover columns are written only when a new image was picked, so editing without
            // one leaves the stored cover unchanged.
            if (!StringUtils.isEmpty(coverPath)) {
                kv.put("cover", coverPath);
                if (album != null) {
                    album.cover = coverPath;
                }
            }
            if (!StringUtils.isEmpty(coverThumbPath)) {
                kv.put("cover_thumb", coverThumbPath);
                if (album != null) {
                    album.cover_thumb = coverThumbPath;
                }
            }
            kv.put("update_time", nowTime);

            // How the branch is chosen: an edited album with a numeric pid above 0, such as "12",
            // is updated by pid and is also passed to PlayAlbumManager. One with pid "0" but rowid
            // "5" is updated by rowid. Anything else, including every new album, is inserted with
            // a create_time. A pid or rowid that is not numeric makes parseDouble throw
            // NumberFormatException.
            if (album != null && !StringUtils.isEmpty(parentId) && Double.parseDouble(parentId) > 0) {
                // Update by parent id
                kv.put("pid", parentId);
                DBSqliteManager.getCurrentSqlite(this).update(kv, AppConstants.playAlbumTable(), "pid");

                PlayAlbumManager.getInstance().editPlayAlbum(album);

                renameAlbumFile();
            } else if (album != null && !StringUtils.isEmpty(album.rowid) && Double.parseDouble(album.rowid) > 0) {
                // Update by row id
                kv.put("rowid", album.rowid);
                DBSqliteManager.getCurrentSqlite(this).update(kv, AppConstants.playAlbumTable(), "rowid");

                renameAlbumFile();
            } else {
                // New album
                kv.put("create_time", nowTime);
                DBSqliteManager.getCurrentSqlite(this).insert(kv, AppConstants.playAlbumTable());
            }
            // Reloads the album list after the write, so the manager reflects the new or changed
            // row.
            PlayAlbumManager.getInstance().getPlayAlbumList(this);

            // Create the album folder
            File albumFile = new File(AppConstants.USER_DATA_DIR + User.getCurrentUser().getUser_id() + "/playlist/" + glsx + "/");
            // After a rename the folder already exists and is left alone. The isWithin check stops
            // a name such as "../x" from creating a folder outside albumDir.
            if (!albumFile.exists() && isWithin(new File(albumDir), albumFile)) {
                albumFile.mkdirs();
            }
            Intent intent = new Intent();
            // Receivers registered with LocalBroadcastManager for this action learn that an album
            // was added or changed.
            intent.setAction("com.zalnera.waiyutu.PLAYALBUM_EDIT");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            finish();
        } else if (id == R.id.create_playalbum_cover_label) {
            // Both storage permissions are requested together; onRequestPermissionsResult opens
            // the picker only if both are granted.
            if (AppUtils.lacksPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, this)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQ_CODE);
            } else {
                openImagePicker();
            }
        }
    }

    // Renames the album folder when the album name has changed
    private void renameAlbumFile() {
        // Runs only when both names are non-empty and differ. For example, oldName "Daily" and new
        // name "Weekly" move albumDir + "Daily" to albumDir + "Weekly". Nothing moves if "Weekly"
        // already exists, or if either path resolves outside albumDir.
        if (!StringUtils.isEmpty(oldName) && album != null && !StringUtils.isEmpty(album.name) && !oldName.equals(album.name)) {
            File oldFile = new File(albumDir + oldName);
            File newFile = new File(albumDir + album.name);
            File baseDir = new File(albumDir);
            if (!newFile.exists() && isWithin(baseDir, oldFile) && isWithin(baseDir, newFile)) {
                oldFile.renameTo(newFile);
            }
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, and appends a separator so
     * a sibling such as "playlist2" does not count as inside "playlist". For example, base
     * "/d/playlist" against "/d/playlist/a/../../b" resolves to "/d/b" and returns false. An
     * unresolvable path also returns false.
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
     * Any app that can open image content may answer, and the result arrives in onActivityResult
     * under SELECT_IMAGE_FROM_FILE_REQ_CODE.
     */
    private void openImagePicker() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivityForResult(intent, SELECT_IMAGE_FROM_FILE_REQ_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == WRITE_EXTERNAL_STORAGE_REQ_CODE) {
            // Both entries must be granted, matching the two permissions requested together; any
            // denial shows a message instead of opening the picker.
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                openImagePicker();
            } else {
                StringUtils.showMessage(this, 0,
                        "\u8bf7\u5728\u5e94\u7528\u7ba1\u7406\u4e2d\u6253\u5f00APP\u8bbf\u95ee\u5b58\u50a8\u6743\u9650\uff01");
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SELECT_IMAGE_KITKAT_REQ_CODE) {
            if (data == null) {
                return;
            }
            String path = AppUtils.parseUriPath(this, data.getData());
            loadCover(path);
        } else if (requestCode == SELECT_IMAGE_FROM_FILE_REQ_CODE) {
            // A picker closed without a choice usually returns no Intent, hence the early return.
            if (data == null) {
                return;
            }
            if (data.getData() != null) {
                // parseUriPath turns the content URI into a file path, which loadCover re-reads
                // through the file URI prefix.
                String imageFilePath = AppUtils.parseUriPath(this, data.getData());
                loadCover(imageFilePath);
            }
        }
    }

    private void loadCover(String path) {
        // The extension is the text after the last dot, so "/sdcard/DCIM/pic.jpg" gives "jpg". A
        // path without a dot yields the whole path.
        String extension = path.substring(path.lastIndexOf(".") + 1);
        String baseDir = AppConstants.USER_DATA_DIR;
        // One timestamp names both files, so the cover and its thumbnail share a stem, for example
        // base + "1234.jpg" and base + "1234_thumb.jpg".
        final long timestamp = System.currentTimeMillis();
        ImageSize targetSize = new ImageSize(1280, 1280); // result
        // Bitmap will be fit to
        // this size
        ImageLoader.getInstance().loadImage(AppConfig2.fileUriPrefix + path, targetSize,
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        // Both files are written directly in USER_DATA_DIR. Their paths are only
                        // kept in the fields here and reach the database when the user confirms.
                        if (loadedImage != null) {
                            coverImage.setImageBitmap(loadedImage);

                            coverLabel.setText(R.string.modify_cover);
                            // Save the cover and a thumbnail of it
                            coverPath = baseDir + timestamp + "." + extension;
                            coverThumbPath = baseDir + timestamp + "_thumb." + extension;
                            AppUtils.saveBitmap(coverPath, loadedImage);
                            // A second, smaller decode of the same source gives the 180 by 180
                            // thumbnail. It is saved asynchronously, after coverThumbPath has
                            // already been set.
                            ImageSize targetSize = new ImageSize(180, 180);
                            ImageLoader.getInstance().loadImage(AppConfig2.fileUriPrefix + path, targetSize,
                                    new SimpleImageLoadingListener() {
                                        @Override
                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                            super.onLoadingComplete(imageUri, view, loadedImage);
                                            if (loadedImage != null) {
                                                AppUtils.saveBitmap(coverThumbPath, loadedImage);
                                            }
                                        }
                                    });

                        }
                    }
                });

    }
}
