/*
 * Shows the user's achievements from two requests sent together. user_session fills the level and
 * score header, and user_achievement_list fills the shared achievements list that
 * AchievementAdapter reads. After the list arrives, the first starred achievement whose
 * prefix-plus-stars key is missing from info's flags gets the reward popup. Both requests post the
 * same user_id and access_token form from AppConfig2. Each row's share button carries its position
 * as a tag, which onClick uses to pick the achievement passed to ShareAchievementActivity.
 */
package com.zalnera.waiyutu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.model.Achievement;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.RequestCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.JSONResult;
import cn.zalnera.OKHttpClientFactory;
import okhttp3.FormBody;
import okhttp3.Request;

/**
 * 我的成就: the user's level and score on top, the achievements (user_achievement_list) below with
 * their stars and progress. A reward not among the reply's flags shows once in a popup that any
 * touch closes. Tapping an achievement opens its poster, its share button the share card.
 */
public class MyAchievementActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Replaced whole by the list reply. The adapter and the share click both read it, so rows and
     * tags index this list.
     */
    List<Achievement> achievements = new ArrayList<>();
    /**
     * Holds at most one reward popup; showing a new one dismisses the previous one.
     */
    PopupWindow popupWindow;
    private AchievementAdapter adapter;
    private ListView listView;
    private TextView levelText;
    private TextView scoreText;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_achievement);
        findViewById(R.id.achievement_back).setOnClickListener(this);
        levelText = (TextView) findViewById(R.id.achievement_level);
        scoreText = (TextView) findViewById(R.id.achievement_score);
        listView = (ListView) findViewById(R.id.achievement_list);
        adapter = new AchievementAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new MyAchievementItemClickListener(this));

        // The two requests run at the same time and their replies may arrive in any order; each
        // reply updates only its own views.
        new AchievementCallback().load();
        post("user_achievement_list", new AchievementListCallback());
    }

    private void post(String api, RequestCallback callback) {
        FormBody body = new FormBody.Builder()
                .add("user_id", AppConfig2.userId)
                .add("access_token", AppConfig2.userToken)
                .build();
        Request request = new Request.Builder().url(ApiUrls.apiUrl(api)).post(body).build();
        OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(new CallbackWrapper<>(callback));
    }

    /** Shows the achievement's reward over the whole screen; any touch closes it. */
    private void showRewardPopup(Achievement achievement) {
        if (isFinishing()) {
            return;
        }
        View view = getLayoutInflater().inflate(R.layout.popup_achievement_reward, null, false);
        TextView text = (TextView) view.findViewById(R.id.achievement_reward_text);
        text.setText(getString(R.string.achievement_reward, achievement.name, achievement.stars,
                achievement.reward_score, achievement.reward_gems));
        view.setOnTouchListener(new AchievementTouchListener(this));
        // Any popup still open is dismissed first, so only one is tracked in popupWindow.
        AppUtils.dismissPopup(popupWindow);
        // MATCH_PARENT in both directions makes the popup cover the screen, so touches reach the
        // popup's view rather than the list.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.showAtLocation(listView, Gravity.CENTER, 0, 0);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.achievement_back) {
            finish();
        } else if (v.getId() == R.id.achievement_share) {
            Intent intent = new Intent(this, ShareAchievementActivity.class);
            // The tag is the row position set in getView, so it indexes the current achievements
            // list.
            intent.putExtra("data", achievements.get((Integer) v.getTag()));
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the popup does not outlive the activity's window.
        AppUtils.dismissPopup(popupWindow);
        super.onDestroy();
    }

    /** The achievements; a reward not among info's flags (e.g. "W2") is shown once. */
    class AchievementListCallback implements RequestCallback {
        @Override
        public void onReqSuccess(Object data) {
            String json = (String) data;
            if (AppUtils.isEmpty(json)) {
                return;
            }
            try {
                JSONResult<List<Achievement>> result = new Gson().fromJson(json, new AchievementListType(this).getType());
                // A non-zero code or missing data leaves the list as it was.
                if (result == null || result.code != 0 || result.data == null) {
                    return;
                }
                achievements = result.data;
                adapter.notifyDataSetChanged();
                // flags is read as text, for example "W1,W2". With no info or no flags it is
                // empty, and "".split gives one empty entry, so every starred achievement counts
                // as not yet announced.
                String flags = result.info == null || result.info.get("flags") == null ? "" : result.info.get("flags").toString();
                List<String> announced = Arrays.asList(flags.split(","));
                for (Achievement achievement : achievements) {
                    // The key is prefix plus stars: prefix "W" with 3 stars gives "W3", which
                    // shows the popup if the flags hold only W1 and W2. The loop stops at the
                    // first match, so there is one popup per load.
                    if (achievement.stars > 0 && !announced.contains(achievement.prefix + achievement.stars)) {
                        showRewardPopup(achievement);
                        break;
                    }
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReqFailed(Object errorMsg) {
            // A failure leaves the list as it was and shows no message.
            String msg = (String) errorMsg;
        }
    }

    /** Loads the user's level and score (user_session) for the header. */
    class AchievementCallback {
        void load() {
            post("user_session", new ResponseHandler());
        }

        class ResponseHandler implements RequestCallback {
            @Override
            public void onReqSuccess(Object data) {
                String json = (String) data;
                if (AppUtils.isEmpty(json)) {
                    return;
                }
                try {
                    JSONResult<Map<String, Object>> result = new Gson().fromJson(json, new AchievementMapTypeToken(this).getType());
                    if (result != null && result.code == 0 && result.data != null) {
                        // Gson reads numbers as doubles: 2.0 shows as 2.
                        Object level = result.data.get("level");
                        levelText.setText(getString(R.string.achievement_level,
                                level == null ? 0 : (int) Float.parseFloat(level.toString())));
                        Object score = result.data.get("score");
                        // The score is shown as the value's own text, or "0" when it is absent.
                        scoreText.setText(getString(R.string.achievement_score, score == null ? "0" : score.toString()));
                    }
                } catch (JsonParseException | NumberFormatException e) {
                    // A non-numeric level throws before either text is set, so the header keeps
                    // its layout values.
                    e.printStackTrace();
                }
            }

            @Override
            public void onReqFailed(Object errorMsg) {
                String msg = (String) errorMsg;
            }
        }
    }

    /** One row per achievement: name, description, stars, progress and a share button. */
    private class AchievementAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Reads the field each time, so after the list is replaced notifyDataSetChanged is
            // enough.
            return achievements.size();
        }

        @Override
        public Object getItem(int position) {
            return achievements.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is refilled in full, including its tag and listener.
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.item_my_achievement, parent, false);
            Achievement achievement = achievements.get(position);
            ((TextView) view.findViewById(R.id.achievement_name)).setText(achievement.name);
            ((TextView) view.findViewById(R.id.achievement_desc)).setText(achievement.desc);
            StringBuilder stars = new StringBuilder();
            // Four slots: 2 stars gives ★★☆☆, 0 gives four empty stars, and 5 or more gives four
            // filled.
            for (int i = 0; i < 4; i++) {
                stars.append(i < achievement.stars ? '★' : '☆');
            }
            ((TextView) view.findViewById(R.id.achievement_stars)).setText(stars);
            ((TextView) view.findViewById(R.id.achievement_progress)).setText(achievement.count + "/" + achievement.tasks);
            // Progress reads count/tasks, for example "3/10". The share button's tag is the row
            // position that onClick reads.
            View share = view.findViewById(R.id.achievement_share);
            share.setTag(position);
            share.setOnClickListener(MyAchievementActivity.this);
            return view;
        }
    }
}
