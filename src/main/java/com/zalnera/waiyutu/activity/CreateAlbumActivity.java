/*
 * Lets the user create a new card album or edit the one passed in the "content" extra, by choosing
 * a cover image, a title and tags and then saving them to the server. onCreate fills the form from
 * that album and keeps its album_id. Cover selection runs through the storage-permission check,
 * openImagePicker and onActivityResult, which fills coverPath. Tags come back from
 * AlbumTagsActivity under request code 2. The save button reads the shared fields title,
 * coverPath, albumId and tags into one multipart POST, and on a zero result code it sends a local
 * ADD_ALBUM or EDIT_ALBUM broadcast and closes.
 */
package com.zalnera.waiyutu.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.model.CardAlbum;
import cn.zalnera.JSONCommonResult;
import cn.zalnera.JSONResult;
import cn.zalnera.OKHttpClientFactory;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.CommonUtils;
import com.zalnera.waiyutu.utils.RequestCallback;

import java.io.File;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class CreateAlbumActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageButton backButton;
    private Button submitButton;
    private View progressView;
    private Intent intent;
    private TextView chooseImageText;
    private EditText titleEdit;
    private ImageView coverImage;
    private TextView tagsText;
    private RelativeLayout tagsLayout;
    private TextView tagsArrow;

    /**
     * An empty string means "not set" for each of these. A non-empty albumId marks an edit rather
     * than a create, both in the request and in the broadcast action. coverPath is set only after
     * a newly picked image has finished loading.
     */
    private String title = "", tags = "", coverPath = "", albumId = "";

    private View statusBarView;

    /**
     * Stays null when the screen is opened without a "content" extra, which is the create case.
     */
    private CardAlbum album;

    private RequestBody requestBody;
    private Request request;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_album);

        album = getIntent().getParcelableExtra("content");

        backButton = (ImageButton) findViewById(R.id.image_btn_return);
        backButton.setImageResource(R.drawable.ic_arrow_back_black_24dp);
        backButton.setOnClickListener(this);

        submitButton = (Button) findViewById(R.id.btn_action);
        submitButton.setText(R.string.save);
        submitButton.setOnClickListener(this);
        submitButton.setTextColor(ContextCompat.getColor(this, R.color.black_text66));

        progressView = findViewById(R.id.progress_view);
        progressView.setVisibility(View.GONE);

        chooseImageText = (TextView) findViewById(R.id.choose_image_text);
        chooseImageText.setOnClickListener(this);
        tagsText = (TextView) findViewById(R.id.tags_text);
        coverImage = (ImageView) findViewById(R.id.cover_image);
        titleEdit = (EditText) findViewById(R.id.album_title);
        titleEdit.getPaint().setFakeBoldText(true);

        tagsLayout = (RelativeLayout) findViewById(R.id.tags_layout);
        tagsLayout.setOnClickListener(this);
        tagsArrow = (TextView) findViewById(R.id.tags_arrow_text);

        statusBarView = findViewById(R.id.status_bar_view);

        // When editing, the existing cover is only displayed from its URL; coverPath stays empty,
        // so no photo is uploaded unless a new image is picked.
        if (album != null) {
            if (!AppUtils.isEmpty(album.cover)) {
                ImageLoader.getInstance().displayImage(album.cover, coverImage);
            }
            if (!AppUtils.isEmpty(album.title)) {
                titleEdit.setText(album.title);
            }
            if (!AppUtils.isEmpty(album.tags)) {
                tagsText.setText(album.tags);
                tagsLayout.setBackgroundResource(R.drawable.layout_selector_no_slide);
                tagsArrow.setVisibility(View.VISIBLE);
            }
            // Copying the id here is what later adds the album_id part and picks the EDIT_ALBUM
            // broadcast.
            albumId = album.album_id;

            chooseImageText.setText(R.string.choose_image1);
        }

        titleEdit.setOnClickListener(this);

        CommonUtils.setTranslucentStatusBar(this, 0, statusBarView);
        CommonUtils.setDarkStatusBar(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 2 matches the requestPermissions call in onClick. Only the first result, the write
        // permission, decides whether the picker opens.
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openImagePicker();
            } else {
                // Permission Denied
                AppUtils.showToast(this, "请在应用管理中打开APP访问存储权限！", Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Builds a GET_CONTENT request for any image type. The request code tells onActivityResult how
     * to read the result: 1 on API 24 and above, where URI read and write grants are added, and 0
     * below that.
     */
    private void openImagePicker() {
        intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        if (Build.VERSION.SDK_INT >= 24) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, 1);
        } else {
            startActivityForResult(intent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is not checked here; a null data Intent, as a cancelled pick can return, ends
        // the method.
        if (requestCode == 0) { // for android 6.0-
            if (data == null) {
                return;
            }

            // The content URI is turned into a file path, prefixed with AppConfig2.fileUriPrefix
            // and loaded asynchronously. coverPath changes only inside onLoadingComplete, so a
            // load that never completes leaves the previous cover in place.
            String picPath = AppUtils.parseUriPath(this, data.getData());
            final Uri uri = Uri.parse(picPath);

            ImageLoader.getInstance().loadImage(AppConfig2.fileUriPrefix + uri, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    coverPath = uri.getPath();
                    coverImage.setImageBitmap(loadedImage);
                }
            });
        } else if (requestCode == 1) { // for android 7.0+
            if (data == null) {
                return;
            }
            // This branch also returns when the result carries no URI, because parseUriPath needs
            // one.
            if (data.getData() == null) {
                return;
            }
            String picPath = AppUtils.parseUriPath(this, data.getData());
            final File file = new File(picPath);
            ImageLoader.getInstance().loadImage(AppConfig2.fileUriPrefix + file
, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    // Unlike the branch above, this takes the path from the File rather than from
                    // a parsed Uri.
                    coverPath = file.getPath();
                    coverImage.setImageBitmap(loadedImage);
                }
            });
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                tags = data.getStringExtra("tags");
                tagsText.setText(tags);
                tagsLayout.setBackgroundResource(R.drawable.layout_selector_no_slide);
                tagsArrow.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_btn_return:
                finish();
                break;
            case R.id.choose_image_text:
                // Storage permission is requested only on Marshmallow or later, and only when
                // write access is missing; otherwise the picker opens at once.
                if (AppUtils.isAtLeastMarshmallow() && AppUtils.lacksPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, this)) {
                    ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    }, 2);
                } else {
                    openImagePicker();
                }
                break;
            case R.id.album_title:
                titleEdit.setCursorVisible(true);
                break;
            // Works as a toggle. With no tags it opens the tag picker, and the result returns
            // through request code 2. With tags already set, a tap clears them and restores the
            // default text, background and hidden arrow.
            case R.id.tags_layout:
                if (AppUtils.isEmpty(tags)) {
                    intent = new Intent(this, AlbumTagsActivity.class);
                    startActivityForResult(intent, 2);
                } else {
                    tags = "";
                    tagsText.setText(R.string.choose_tags_album);
                    tagsLayout.setBackgroundResource(R.drawable.layout_selector);
                    tagsArrow.setVisibility(View.GONE);
                }
                break;
            case R.id.btn_action:
                title = titleEdit.getText().toString();
                if (!AppUtils.isEmpty(title)) {
                    // a cover is required unless an existing album already has one
                    if (AppUtils.isEmpty(coverPath) && ((album != null && AppUtils.isEmpty(album.cover)) || album == null)) {
                        int warn = R.string.choose_an_image;
                        AppUtils.showSneaker(this, getString(warn), R.color.red_warn);
                        break;
                    }
                    MultipartBody.Builder multiBuilder = new MultipartBody.Builder();
                    Request.Builder requestBuilder = new Request.Builder();

                    // user_id, access_token and title are always sent. photo, album_id and tags
                    // are added only when their fields are non-empty, so a create request has no
                    // album_id part.
                    multiBuilder.setType(MultipartBody.FORM);
                    multiBuilder.addFormDataPart("user_id", AppConfig2.userId);
                    multiBuilder.addFormDataPart("access_token", AppConfig2.userToken);
                    multiBuilder.addFormDataPart("title", title);
                    if (!AppUtils.isEmpty(coverPath)) {
                        File file = new File(coverPath);
                        // The file is streamed from coverPath with AppConfig2.mediaTypePng as its
                        // media type, whatever image format was picked.
                        multiBuilder.addFormDataPart("photo", file.getName(), RequestBody.create(AppConfig2.mediaTypePng, file));
                    }
                    if (!AppUtils.isEmpty(albumId)) {
                        multiBuilder.addFormDataPart("album_id", albumId);
                    }
                    if (!AppUtils.isEmpty(tags)) {
                        multiBuilder.addFormDataPart("tags", tags);
                    }

                    requestBody = multiBuilder.build();


                    requestBuilder.url(ApiUrls.apiUrl("card_album_edit"));
                    requestBuilder.post(requestBody);
                    request = requestBuilder.build();

                    // The call is enqueued, so onClick returns at once and the result arrives
                    // later through CallbackWrapper.
                    Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                    CallbackWrapper callbackWrapper = new CallbackWrapper<>(new RequestCallback() {
                        @Override
                        public void onReqSuccess(Object object) {
                            JSONResult result = JSONCommonResult.fromJsonString((String) object);
                            // Only a parsed result with code 0 broadcasts and closes the screen. A
                            // null result or any other code leaves the form open without a
                            // message.
                            if (result != null && result.code == 0) {
                                intent = new Intent();
                                if (!AppUtils.isEmpty(albumId)) {
                                    intent.setAction("com.zalnera.waiyutu.EDIT_ALBUM");
                                } else {
                                    intent.setAction("com.zalnera.waiyutu.ADD_ALBUM");
                                }

                                // Any listener for these two actions that is registered with
                                // LocalBroadcastManager receives them. Because finish() runs after
                                // the broadcast, the listener is told before this screen goes
                                // away.
                                LocalBroadcastManager.getInstance(CreateAlbumActivity.this).sendBroadcast(intent);
                                finish();
                            }
                        }

                        @Override
                        public void onReqFailed(Object object) {
                            String responseBody = (String) object;
                            // Every failure shows the same bad-network warning, and the form stays
                            // open so the user can try again.
                            AppUtils.showSneaker(CreateAlbumActivity.this, getString(R.string.bad_network), R.color.red_warn);
                        }
                    });
                    call.enqueue(callbackWrapper);
                } else {
                    // An empty title blocks saving, and the title hint is shown as the warning.
                    int warn = R.string.label_album_title_hint;
                    AppUtils.showSneaker(this, getString(warn), R.color.red_warn);
                }
                break;
        }
    }
}
