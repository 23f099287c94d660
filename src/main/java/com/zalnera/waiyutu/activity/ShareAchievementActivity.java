/*
 * Shows a card with the current user's achievement and lets the user save or share an image of it.
 * The Achievement comes from the "data" extra, and its prefix letter (S, D, W or R) picks the
 * title line, unit label and subtitle. The count is drawn large in the Impact font from assets.
 * The card view is captured to a bitmap on the first save or share tap, and later taps reuse that
 * image.
 */
package com.zalnera.waiyutu.activity;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.model.Achievement;
import com.zalnera.waiyutu.model.User;
import cn.zalnera.AppUtils;

import java.util.HashMap;
import java.util.Map;

import com.zalnera.waiyutu.utils.CommonUtils;
import text.span.builder.SpannableBuilder;

public class ShareAchievementActivity extends AppCompatActivity implements View.OnClickListener{


    private TextView titleText;
    private TextView scoreText;
    private TextView subtitleText;

    /**
     * The layout captured into the bitmap; only its contents appear in the saved or shared image.
     */
    private LinearLayout captureView;
    private LinearLayout closeLayout;

    private RelativeLayout shareLayout;
    private RelativeLayout saveLayout;

    private SpannableBuilder textBuilder;
    private Achievement achievement;
    /**
     * Captured on the first save or share tap and then reused.
     */
    private Bitmap shareBitmap;

    /**
     * Maps each prefix letter to the unit label shown after the count.
     */
    private Map<String,String> prefixLabels;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_achievement_circle);

        // The Achievement must be in the "data" extra; its prefix and count are read in the code
        // below.
        achievement = (Achievement) getIntent().getParcelableExtra("data");
        prefixLabels = new HashMap<>();
        prefixLabels.put("S", getString(R.string.lbl_song_prefix));
        prefixLabels.put("D", getString(R.string.lbl_day_prefix));
        prefixLabels.put("W", getString(R.string.lbl_week_prefix));
        // R uses the same unit label as S.
        prefixLabels.put("R", getString(R.string.lbl_song_prefix));

        // Sets a green status bar to match the card.
        CommonUtils.setStatusBarColor2(this, 0xFF5CBC7D, 0);

        closeLayout = (LinearLayout)findViewById(R.id.ly_back);
        captureView = (LinearLayout)findViewById(R.id.ly_capture);

        titleText = (TextView)findViewById(R.id.text_reach_title);
        scoreText = (TextView)findViewById(R.id.text_score_title);
        subtitleText = (TextView)findViewById(R.id.text_reach_subtitle);

        textBuilder = new SpannableBuilder();
        textBuilder.appendText(User.getCurrentUser().getNickname());
        textBuilder.appendText("\n");
        // A prefix other than S, D, W or R leaves the title with only the nickname and a line
        // break.
        if(achievement.prefix.equals("S")){
            textBuilder.appendText(getString(R.string.text_achieved_songs));
        }else if(achievement.prefix.equals("D")){
            textBuilder.appendText(getString(R.string.text_achieved_days));
        }else if(achievement.prefix.equals("W")){
            textBuilder.appendText(getString(R.string.text_achieved_words));
        }else if(achievement.prefix.equals("R")){
            textBuilder.appendText(getString(R.string.text_achieved_evaluated));
        }

        titleText.setText(textBuilder);

        textBuilder = new SpannableBuilder();
        // The count is drawn at 60sp and the label at 26sp; e.g. count 30 with prefix D gives "30"
        // then a space and the day label.
        textBuilder.appendWithSpan(achievement.count + "", new AbsoluteSizeSpan(AppUtils.spToPx(this,60)));
        textBuilder.appendWithSpan(" " + prefixLabels.get(achievement.prefix), new AbsoluteSizeSpan(AppUtils.spToPx(this,26)));
        scoreText.setText(textBuilder);

        // The typeface applies to the whole score text, count and label alike.
        Typeface typeFace =Typeface.createFromAsset(getAssets(),"Impact.ttf");
        scoreText.setTypeface(typeFace);


        if(achievement.prefix.equals("S")){
            subtitleText.setText(R.string.text_completed_songs);
        }else if(achievement.prefix.equals("D")){
            subtitleText.setText(R.string.text_completed_days);
        }else if(achievement.prefix.equals("W")){
            subtitleText.setText(R.string.text_studied_words);
        }else if(achievement.prefix.equals("R")){
            subtitleText.setText(R.string.text_evaluated_songs);
        }

        saveLayout = (RelativeLayout)findViewById(R.id.ly_share_save);
        shareLayout = (RelativeLayout)findViewById(R.id.ly_share_wx2);

        shareLayout.setOnClickListener(this);
        saveLayout.setOnClickListener(this);
        closeLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ly_share_save:
                // The view is captured only once, so save and share use the same image even if the
                // layout changes later.
                if(shareBitmap == null) {
                    shareBitmap = AppUtils.captureView(captureView, this);
                }
                // Passes 0 from the save button and 1 from the share button, with the same bitmap.
                CommonUtils.startBitmapSaveTask(0, this, shareBitmap);
                break;

            case R.id.ly_share_wx2:
                if(shareBitmap == null) {
                    shareBitmap = AppUtils.captureView(captureView, this);
                }
                CommonUtils.startBitmapSaveTask(1, this, shareBitmap);
                break;

            case R.id.ly_back:
                finish();
                break;

        }
    }
}
