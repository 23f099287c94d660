/*
 * Shows the user's photo album in a RecyclerView, uploads photos waiting in
 * AppConfig2.pendingUploads, and deletes photos on request. onCreate registers a local broadcast
 * receiver for the delete action and posts the album request, whose response goes to
 * UserPhotoCallback. Before opening SelectPhotoActivity, the upload button checks the 12-photo
 * limit and the storage permission. Any paths found in pendingUploads are sent when this activity
 * resumes, while a progress popup tracks the responses. Every request carries user_id and
 * access_token from AppConfig2, and successful uploads and deletes update the shared photos list
 * that PhotoAdapter reads.
 */
package com.zalnera.waiyutu.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalnera.waiyutu.R;
import cn.zalnera.JSONCommonResult;
import cn.zalnera.JSONResult;
import cn.zalnera.OKHttpClientFactory;
import com.zalnera.waiyutu.model.UserPhoto;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.RequestCallback;
import com.zalnera.waiyutu.views.recyclerview.HeaderAndFooterRecyclerViewAdapter;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class UserPhotoActivity extends AppCompatActivity implements View.OnClickListener, WytBroadcastReceiver.OnReceiveListener {

    private ImageButton backButton;
    private Button uploadButton;
    private TextView titleView;
    private TextView subtitleView;
    RecyclerView recyclerView;
    private View emptyView;

    PhotoAdapter adapter;
    /**
     * Album contents read by PhotoAdapter; uploads append to it and deletes remove from it.
     */
    List<UserPhoto> photos = new ArrayList<>();
    HeaderAndFooterRecyclerViewAdapter wrapperAdapter;

    private Request request;
    private RequestBody requestBody;

    private WytBroadcastReceiver photoReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Percentage of the current batch uploaded, from 0 to 100, shown in the progress popup.
     */
    private float uploadProgress;
    /**
     * Counts uploads in the current batch that returned code 0 with a photo. respondedCount also
     * counts failures and other codes, so the popup can close once every request has answered.
     */
    private int uploadedCount = 0;
    private int respondedCount = 0;

    private PopupWindow progressPopup;
    private TextView progressText;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_photo);

        // The receiver is registered with the local broadcast manager, so only broadcasts sent
        // inside this app reach it. It is unregistered in onDestroy.
        photoReceiver = new WytBroadcastReceiver(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalnera.waiyutu.DELETE_USER_PHOTO");
        broadcastManager.registerReceiver(photoReceiver, intentFilter);

        backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(this);

        uploadButton = (Button) findViewById(R.id.action_button);
        uploadButton.setText(R.string.text_upload);
        uploadButton.setOnClickListener(this);
        uploadButton.setTextColor(ContextCompat.getColor(this, R.color.blue_translucent_new));

        titleView = (TextView) findViewById(R.id.header_title_view);
        titleView.setTextSize(23);
        titleView.getPaint().setFakeBoldText(true);

        subtitleView = (TextView) findViewById(R.id.subtitle_view);
        subtitleView.setVisibility(View.VISIBLE);

        titleView.setText(R.string.photo_album_title);
        subtitleView.setText(R.string.pretty_photos);

        emptyView = findViewById(R.id.empty_layout);
        emptyView.setVisibility(View.GONE);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        // The album request sets all to 0, and UserPhotoCallback, which is given this activity,
        // handles the reply.
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("user_id", AppConfig2.userId);
        requestBody = formBuilder.add("access_token", AppConfig2.userToken).add("all", "0").build();
        request = new Request.Builder().url(ApiUrls.apiUrl("user_photo_list")).post(requestBody).build();
        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
        CallbackWrapper callback = new CallbackWrapper<>(new UserPhotoCallback(UserPhotoActivity.this));
        call.enqueue(callback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 2 matches the one the upload button passes. A grant opens the picker, while
        // a denial or an empty result, as from a cancelled dialog, shows a toast.
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openPhotoPicker();
            } else {
                AppUtils.showToast(this, "请在应用管理中打开外语兔文件访问权限！", Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume, so any batch left in pendingUploads starts each time the user
        // returns to this screen.
        if (null != AppConfig2.pendingUploads && AppConfig2.pendingUploads.size() > 0) {
            final int totalCount = AppConfig2.pendingUploads.size();
            // The popup is built once and reused for later batches.
            if (progressPopup == null) {
                View popupView = getLayoutInflater().inflate(R.layout.layout_center_progress, null);
                progressPopup = new PopupWindow(popupView);
                progressPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                progressPopup.setHeight(AppUtils.dpToPx(this, 60));
                progressText = (TextView) popupView.findViewById(R.id.progress_text);
                progressText.setText("相片正在上传10%...");
            }
            if (null != progressPopup && !progressPopup.isShowing()) {
                progressPopup.showAtLocation(backButton, Gravity.TOP, 0, 0);
            }
            // The counters are reset for each batch. totalCount is fixed at the start, so removing
            // paths from pendingUploads later does not change the denominator.
            uploadedCount = 0;
            uploadProgress = 0;
            respondedCount = 0;
            // The text starts at 20% for a single file and at 10% otherwise, and stays until the
            // first upload succeeds.
            if (totalCount == 1) {
                progressText.setText("相片正在上传中20%...");
            }
            // One multipart request is made per path and all are enqueued at once, so responses
            // can arrive in any order.
            for (int i = 0; i < totalCount; i++) {
                final String path = AppConfig2.pendingUploads.get(i);
                File file = new File(path);
                MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
                multipartBuilder.setType(MultipartBody.FORM);
                multipartBuilder.addFormDataPart("user_id", AppConfig2.userId);
                multipartBuilder.addFormDataPart("access_token", AppConfig2.userToken);
                // The file is sent as the photo part, under its own file name and with
                // AppConfig2.mediaTypePng as its media type.
                multipartBuilder.addFormDataPart("photo", file.getName(), RequestBody.create(AppConfig2.mediaTypePng, file));
                requestBody = multipartBuilder.build();
                request = new Request.Builder()
                        .url(ApiUrls.apiUrl("user_photo_upload"))
                        .post(requestBody)
                        .build();
                Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                CallbackWrapper callback = new CallbackWrapper<>(new RequestCallback() {
                    @Override
                    public void onReqSuccess(Object data) {
                        String jsonString = (String) data;
                        if (!AppUtils.isEmpty(jsonString)) {
                            try {
                                Type type = new UserPhotoResultToken(this).getType();
                                JSONResult result = new Gson().fromJson(jsonString, type);
                                if (result != null) {
                                    if (result.code == 0) {
                                        // 上传成功
                                        AppConfig2.pendingUploads.remove(path);
                                        if (result.data != null) {
                                            UserPhoto photo = (UserPhoto) result.data;
                                            // The returned photo is given the current user id as
                                            // uid before it joins the list.
                                            photo.uid = AppConfig2.userId;
                                            photos.add(photo);
                                            uploadedCount++;
                                            // Example: with 3 files, the second success gives 2 /
                                            // 3 * 100 = 66.66667, which the text shows unrounded.
                                            uploadProgress = (float) uploadedCount / (float) totalCount * 100;
                                            progressText.setText("相片正在上传中" + uploadProgress + "%...");
                                            wrapperAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            } catch (JsonParseException e) {
                                e.printStackTrace();
                            }
                        }

                        // Every response is counted here, whether or not it succeeded. The popup
                        // closes once all uploads succeed or every request has answered.
                        respondedCount++;
                        if (uploadProgress >= 100 || respondedCount == totalCount) {
                            AppUtils.dismissPopup(progressPopup);
                        }
                        // The queue is cleared only when every upload in the batch succeeded.
                        // After a partial failure, the failed paths stay in pendingUploads for the
                        // next resume.
                        if (uploadedCount == totalCount) {
                            AppConfig2.pendingUploads.clear();
                        }
                    }

                    @Override
                    public void onReqFailed(Object data) {
                        String jsonString = (String) data;

                        // A failed request still counts as a response, so the popup closes after
                        // the last answer.
                        respondedCount++;
                        if (respondedCount == totalCount) {
                            AppUtils.dismissPopup(progressPopup);
                        }
                        if (uploadedCount == totalCount) {
                            AppConfig2.pendingUploads.clear();
                        }
                    }
                });
                call.enqueue(callback);
            }
        }
    }

    private void openPhotoPicker() {
        // The album holds at most 12 photos, and the picker is told how many more may be chosen.
        // For example, 5 photos gives 7, 12 or more gives 0, and a null list gives 12.
        int remainingNum = 12;
        if (photos != null) {
            if (photos.size() <= 12) {
                remainingNum = 12 - photos.size();
            } else {
                remainingNum = 0;
            }
        }

        Intent intent = new Intent(this, SelectPhotoActivity.class);
        intent.putExtra("type", 2);
        intent.putExtra("num", remainingNum);
        startActivity(intent);
    }

    @Override
    public void onBroadcast(Context context, Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case "com.zalnera.waiyutu.DELETE_USER_PHOTO":
                // A missing position extra gives -1, and the broadcast is then ignored.
                final int position = intent.getIntExtra("position", -1);
                if (position > -1) {
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    formBuilder.add("user_id", AppConfig2.userId);
                    formBuilder.add("access_token", AppConfig2.userToken);
                    // The index refers to photos as it was when the broadcast arrived. The same
                    // photo object is removed on success.
                    final UserPhoto photo = photos.get(position);
                    formBuilder.add("photo_id", photo.photo_id);
                    requestBody = formBuilder.build();
                    request = new Request.Builder().url(ApiUrls.apiUrl("user_photo_delete")).post(requestBody).build();
                    Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                    CallbackWrapper callback = new CallbackWrapper<>(new RequestCallback() {
                        @Override
                        public void onReqSuccess(Object data) {
                            String jsonString = (String) data;
                            if (!AppUtils.isEmpty(jsonString)) {
                                // Only a code-0 reply removes the photo. Another code leaves the
                                // list unchanged with no message, while a failed request shows a
                                // toast.
                                JSONResult result = JSONCommonResult.fromJsonString(jsonString);
                                if (result != null) {
                                    if (result.code == 0) {
                                        photos.remove(photo);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onReqFailed(Object data) {
                            String jsonString = (String) data;
                            AppUtils.showToast(UserPhotoActivity.this, "删除失败，请重试", Toast.LENGTH_SHORT);
                        }
                    });
                    call.enqueue(callback);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;

            case R.id.action_button:
                // At 12 or more photos, a limit message is shown instead of the picker.
                if (photos != null && photos.size() >= 12) {
                    AppUtils.showSneaker(UserPhotoActivity.this, getString(R.string.photo_limit_reached), R.color.tip_background);
                } else {
                    // On Android 6.0 and later, a missing storage permission is requested with
                    // code 2, and onRequestPermissionsResult opens the picker once it is granted.
                    if (AppUtils.isAtLeastMarshmallow() && AppUtils.lacksPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, this)) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                    } else {
                        openPhotoPicker();
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregisters the receiver and dismisses a visible progress popup, so neither outlives the
        // activity.
        if (null != photoReceiver && null != broadcastManager) {
            broadcastManager.unregisterReceiver(photoReceiver);
        }
        if (null != progressPopup && progressPopup.isShowing()) {
            progressPopup.dismiss();
        }
    }

    /**
     * Binds photos as square tiles, each half the screen width, and opens the full-size viewer
     * when a tile is tapped.
     */
    class PhotoAdapter extends RecyclerView.Adapter<PhotoViewHolder> implements View.OnClickListener {

        private Context context;
        private LayoutInflater inflater;
        private int itemWidth;
        private int itemHeight;

        public PhotoAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
            // Each tile is half the screen width less 16. For example, a screenWidth of 1080 gives
            // (1080 - 16) / 2 = 532 for both width and height.
            itemWidth = (WytApplication.screenWidth - 16) / 2;
            itemHeight = itemWidth;
        }

        @Override
        @NonNull
        public PhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.layout_user_photo_item, parent, false);
            return new PhotoViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull PhotoViewHolder holder, int position) {
            UserPhoto photo = photos.get(position);

            ViewGroup.LayoutParams lp = holder.itemLayout.getLayoutParams();
            lp.width = itemWidth;
            lp.height = itemHeight;
            holder.itemLayout.setLayoutParams(lp);
            // The position is stored in the tag, so the shared click listener knows which photo
            // was tapped.
            holder.itemLayout.setTag(position);

            holder.itemLayout.setOnClickListener(this);

            // The image is loaded only when the thumb differs from the one already shown in this
            // recycled view. An empty thumb is always passed to the loader.
            if (AppUtils.isEmpty(photo.thumb) ||
                    !photo.thumb.equals(holder.photoView.getTag())) {
                ImageLoader.getInstance().displayImage(photo.thumb, holder.photoView);
                holder.photoView.setTag(photo.thumb);
            }
        }

        @Override
        public int getItemCount() {
            return null == photos ? 0 : photos.size();
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.user_photo_layout:
                    // The viewer receives type 3, the whole photo list and the tapped position, so
                    // it can start at that photo. The list is sent as a parcelable ArrayList, so
                    // UserPhoto must be Parcelable.
                    int position = (int) v.getTag();
                    Intent intent = new Intent(context, OriginalPhotoActivity.class);
                    intent.putExtra("type", 3);
                    intent.putParcelableArrayListExtra("content", (ArrayList) photos);
                    intent.putExtra("position", position);
                    startActivity(intent);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Holds the tile layout and the image view of one album item, found once when the item view is
     * created.
     */
    protected class PhotoViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout itemLayout;
        private ImageView photoView;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            itemLayout = (RelativeLayout) itemView.findViewById(R.id.user_photo_layout);
            photoView = (ImageView) itemView.findViewById(R.id.photo_view);
        }
    }
}
