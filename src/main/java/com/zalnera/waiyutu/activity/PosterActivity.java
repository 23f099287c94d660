/*
 * Builds a shareable poster for one achievement. onCreate fills the text from the "data" extra,
 * sets up a horizontal strip of cover thumbnails, and posts the user's credentials and the poster
 * type to poster_cover_list, with the reply handed to PosterLoadCallback. The covers list is
 * shared by CoverAdapter and onClick: each thumbnail's tag is its index into that list, so a tap
 * picks the cover by position and loads its image into the poster. Save and share both capture
 * posterLayout afresh and pass the bitmap to the same save task, differing only in the mode
 * number.
 */
package com.zalnera.waiyutu.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.model.Achievement;
import com.zalnera.waiyutu.model.PosterCover;
import com.zalnera.waiyutu.model.User;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.OKHttpClientFactory;
import okhttp3.FormBody;
import okhttp3.Request;

/**
 * A poster of the "data" achievement on a cover the user picks from poster_cover_list; the
 * background takes the cover's corner colour. "type" 0 lays a background under the text, 1 shows
 * none. The poster is saved to the album or shared to WeChat through the bitmap-save task.
 */
public class PosterActivity extends AppCompatActivity implements View.OnClickListener {
    View backgroundView;
    TextView contentText;
    int currentType;
    /**
     * CoverAdapter reads this list directly and thumbnail tags index into it, so any change to its
     * contents needs a notify on coverAdapter to keep rows and tags in step.
     */
    List<PosterCover> covers = new ArrayList<>();
    CoverAdapter coverAdapter;
    private ImageView coverImage;
    private View posterLayout;
    /**
     * Holds the latest capture; each save or share tap replaces it.
     */
    private Bitmap posterBitmap;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poster);
        // Defaults to 0. The same value is sent as the cover list's "type".
        currentType = getIntent().getIntExtra("type", 0);
        Achievement achievement = getIntent().getParcelableExtra("data");

        backgroundView = findViewById(R.id.poster_background);
        contentText = (TextView) findViewById(R.id.poster_content);
        coverImage = (ImageView) findViewById(R.id.poster_cover);
        posterLayout = findViewById(R.id.poster_layout);
        // Without a "data" extra, contentText keeps whatever text the layout gives it, and the
        // rest of the screen is still built.
        if (achievement != null) {
            // The format string takes five arguments in this order: nickname, achievement name,
            // stars, description, count.
            contentText.setText(getString(R.string.poster_achievement, User.getCurrentUser().getNickname(),
                    achievement.name, achievement.stars, achievement.desc, achievement.count));
        }
        // Posting defers PosterLayoutRunnable until the view has been attached and laid out, so it
        // runs after contentText has been measured.
        contentText.post(new PosterLayoutRunnable(this));

        RecyclerView coverList = (RecyclerView) findViewById(R.id.poster_cover_list);
        coverList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        coverAdapter = new CoverAdapter(this);
        coverList.setAdapter(coverAdapter);

        findViewById(R.id.poster_back).setOnClickListener(this);
        findViewById(R.id.poster_save).setOnClickListener(this);
        findViewById(R.id.poster_share).setOnClickListener(this);

        FormBody body = new FormBody.Builder()
                .add("user_id", AppConfig2.userId)
                .add("access_token", AppConfig2.userToken)
                .add("type", String.valueOf(currentType))
                .build();
        Request request = new Request.Builder().url(ApiUrls.apiUrl("poster_cover_list")).post(body).build();
        // The reply reaches PosterLoadCallback through CallbackWrapper. That callback holds this
        // activity, not the adapter.
        OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(new CallbackWrapper<>(new PosterLoadCallback(this)));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.poster_back:
                finish();
                break;
            case R.id.poster_save:
            case R.id.poster_share:
                // A new capture each time: the cover may have changed since the last one.
                posterBitmap = AppUtils.captureView(posterLayout, this);
                // Mode 0 saves to the album and mode 1 shares. Either way the task gets the bitmap
                // captured just above.
                CommonUtils.startBitmapSaveTask(v.getId() == R.id.poster_save ? 0 : 1, this, posterBitmap);
                break;
            default:
                // A cover thumbnail: lay the poster on it.
                PosterCover cover = covers.get((Integer) v.getTag());
                // The colour listener is given the adapter rather than the activity. coverImage
                // shows the chosen cover once the image loads.
                ImageLoader.getInstance().displayImage(cover.cover, coverImage, new PosterBackgroundColorListener(coverAdapter));
                break;
        }
    }

    /** The covers as thumbnails; a tap lays the poster on that cover. */
    class CoverAdapter extends RecyclerView.Adapter<CoverAdapter.CoverHolder> {
        final PosterActivity activity;

        CoverAdapter(PosterActivity activity) {
            this.activity = activity;
        }

        @NonNull
        @Override
        public CoverHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new CoverHolder(getLayoutInflater().inflate(R.layout.item_poster_cover, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull CoverHolder holder, int position) {
            ImageLoader.getInstance().displayImage(covers.get(position).cover, holder.thumb);
            holder.thumb.setTag(position);
            // Thumbnail clicks go to the activity's onClick. Their view id matches none of its
            // cases, so they fall through to the default branch.
            holder.thumb.setOnClickListener(activity);
        }

        @Override
        public int getItemCount() {
            // covers is created non-null at construction, so this returns its size unless the
            // field is later set to null.
            return covers == null ? 0 : covers.size();
        }

        class CoverHolder extends RecyclerView.ViewHolder {
            final ImageView thumb;

            CoverHolder(View itemView) {
                super(itemView);
                thumb = (ImageView) itemView.findViewById(R.id.poster_cover_thumb);
            }
        }
    }
}
