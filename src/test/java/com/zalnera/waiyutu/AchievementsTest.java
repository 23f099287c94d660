/*
 * Drives the achievements flow end to end against the stub server's store. A user is made with one
 * word, signed in, and walked from the my tab through the achievement list, the reward popup, the
 * poster screen and the share card. Each step builds the next activity from the intent the last
 * one recorded, and AppRun.until runs the main looper until the expected state appears. Every read
 * or write of the store holds its lock. Saves are checked both by media-scanner broadcasts and by
 * files counted in the DCIM directory.
 */
package com.zalnera.waiyutu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.zalnera.stub.Store;
import com.zalnera.waiyutu.activity.HomeActivity;
import com.zalnera.waiyutu.activity.MainActivity;
import com.zalnera.waiyutu.activity.MyAchievementActivity;
import com.zalnera.waiyutu.activity.PosterActivity;
import com.zalnera.waiyutu.activity.ShareAchievementActivity;
import com.zalnera.waiyutu.activity.WytApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.zalnera.AppConfig2;

/**
 * My achievements from the start: a signed-in user with a word mastered opens the list from the my
 * tab, sees the new reward once, makes a poster of the achievement on a
 * cover and saves it, and saves the share card. Native graphics, so pictures have real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AchievementsTest {
    /**
     * AppRun.server starts the stub server only once per JVM, so this is the same store it answers
     * from.
     */
    private final Store store = AppRun.server().store();

    /** A new user signed in through MainActivity's saved session; the HomeActivity it opens. */
    static HomeActivity signedIn(Store store, Store.User user) {
        Context app = RuntimeEnvironment.getApplication();
        String token;
        synchronized (store) {
            token = store.issueToken(user);
        }
        // A saved user id and token are what MainActivity signs in with. commit writes them before
        // MainActivity is built.
        app.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
                .putString("user_id", user.id).putString("access_token", token).commit();
        app.getSharedPreferences("agreement", Context.MODE_PRIVATE).edit().putInt("agreement_version", 1).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A one-slot array lets the lambda keep the intent it found.
        Intent[] next = new Intent[1];
        // The next screen may start later than setup, so the looper runs until a started intent is
        // recorded.
        AppRun.until(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(HomeActivity.class, next[0]).setup().get();
    }

    static <T extends Activity> T started(Activity from, Class<T> type) {
        // The next intent this activity started must name the expected class, so a wrong screen
        // fails here. That activity is then built from the intent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Pictures the save task has announced to the media scanner (its last step). */
    private static int announced() {
        int n = 0;
        // Counts every scan broadcast the application has sent so far. Callers compare against the
        // running total: 1 after the poster and 2 after the card.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())) n++;
        }
        return n;
    }

    private static int savedPictures() {
        // Only names starting with waiyutu_ count. list returns null when the directory doesn't
        // exist, which counts as zero.
        String[] names = new File(AppConfig2.dcimDirectory).list((dir, name) -> name.startsWith("waiyutu_"));
        return names == null ? 0 : names.length;
    }

    @Test
    public void achievementsRewardPosterAndShareCard() {
        Store.User user;
        synchronized (store) {
            user = store.newUser("13900000012", "123456", "成就同学");
            // The one stored word is what gives the list a single achievement at level 1.
            store.putWord(user, "poster", "1", "2", "", Store.now());
        }
        HomeActivity home = signedIn(store, user);
        ((ViewGroup) home.findViewById(R.id.home_tab_layout)).getChildAt(4).performClick();
        // The icon exists only once the tab's content is in place, so the test waits for it.
        AppRun.until(() -> home.findViewById(R.id.achievement_icon) != null);
        home.findViewById(R.id.achievement_icon).performClick();
        MyAchievementActivity list = started(home, MyAchievementActivity.class);
        ListView rows = list.findViewById(R.id.achievement_list);
        // Both the row count and the level text fill in asynchronously, so the test waits for both
        // together.
        AppRun.until(() -> rows.getCount() == 1
                && ((TextView) list.findViewById(R.id.achievement_level)).getText().toString().equals("等级 Lv.1"));

        // W1 was not among the flags: its reward shows once, and a touch closes it.
        PopupWindow reward = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(reward.isShowing());
        TextView rewardText = reward.getContentView().findViewById(R.id.achievement_reward_text);
        assertTrue(rewardText.getText().toString().startsWith("达成成就「单词达人」1 星"));
        // The same time serves as the event's down time and its event time.
        long t = SystemClock.uptimeMillis();
        reward.getContentView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(reward.isShowing());
        synchronized (store) {
            // Closing the reward records W1 among the user's rewards in the store.
            assertTrue(user.rewards.contains("W1"));
        }

        // The poster (share_card 1): covers from the server; a cover lends its corner colour.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        PosterActivity poster = started(list, PosterActivity.class);
        assertEquals(1, poster.getIntent().getIntExtra("type", -1));
        RecyclerView covers = poster.findViewById(R.id.poster_cover_list);
        // Two covers are served; the test waits until both are bound as children.
        AppRun.until(() -> covers.getChildCount() == 2);
        View background = poster.findViewById(R.id.poster_background);
        // The background stays hidden until a cover is chosen.
        assertEquals(View.GONE, background.getVisibility());
        covers.getChildAt(0).performClick();
        AppRun.until(() -> background.getBackground() instanceof ColorDrawable);
        assertEquals(0xFFE91E63, ((ColorDrawable) background.getBackground()).getColor());
        assertTrue(((TextView) poster.findViewById(R.id.poster_content)).getText().toString().startsWith("成就同学\n单词达人 1 星"));
        // Counting first makes files left by other tests harmless.
        int before = savedPictures();
        poster.findViewById(R.id.poster_save).performClick();
        // The broadcast is the save's last step, so the file is complete when it is counted.
        AppRun.until(() -> announced() == 1);
        assertEquals(before + 1, savedPictures());

        // The share card: the count with the unit of its prefix, saved as a picture too.
        list.findViewById(R.id.achievement_list).measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        // Measured just above at 1080 × 1920 and now laid out, the list creates its row views, so
        // child 0's share button exists to click.
        rows.layout(0, 0, 1080, 1920);
        rows.getChildAt(0).findViewById(R.id.achievement_share).performClick();
        ShareAchievementActivity card = started(list, ShareAchievementActivity.class);
        assertEquals("成就同学\n掌握了单词", ((TextView) card.findViewById(R.id.text_reach_title)).getText().toString());
        // The count is 1, for the one stored word.
        assertEquals("1 个", ((TextView) card.findViewById(R.id.text_score_title)).getText().toString());
        // Shared to WeChat first (the WeChat app's side records what it is sent), then saved: the same card again.
        List<Object> shared = new CopyOnWriteArrayList<>();
        // A dynamic proxy becomes the app's WeChat API. It records each sendReq argument and
        // returns true from methods that return boolean.
        WytApplication.wxApi = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class}, (p, m, a) -> {
            if (m.getName().equals("sendReq")) shared.add(a[0]);
            return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
        });
        card.findViewById(R.id.ly_share_wx2).performClick();
        // The share has happened once a request has been recorded.
        AppRun.until(() -> !shared.isEmpty());
        card.findViewById(R.id.ly_share_save).performClick();
        // The second broadcast marks the card's save as finished.
        AppRun.until(() -> announced() == 2);
        assertEquals(before + 2, savedPictures());
        // Every file in the directory must be non-empty, which checks that the saved pictures hold
        // real pixels.
        for (File f : new File(AppConfig2.dcimDirectory).listFiles()) assertTrue(f.getName(), f.length() > 0);
    }
}
