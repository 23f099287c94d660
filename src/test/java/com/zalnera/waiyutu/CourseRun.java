package com.zalnera.waiyutu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnera.stub.Store;
import com.zalnera.waiyutu.activity.CourseListActivity;
import com.zalnera.waiyutu.activity.HomeActivity;
import com.zalnera.waiyutu.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Signs a new stub user in through MainActivity and walks the screens it opens. */
final class CourseRun {
    static Store.User user;

    private CourseRun() {
    }

    /** A new user with courses 1 and 2 added, signed in from a saved session: the HomeActivity it reaches. */
    static HomeActivity home() {
        Store store = AppRun.server().store();
        String token;
        synchronized (store) {
            user = store.newUser(null, null, "学员");
            token = store.issueToken(user);
            store.addCourseFor(user, "1");
            store.addCourseFor(user, "2");
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("user_info", 0).edit()
                .putString("user_id", user.id).putString("access_token", token).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRun.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        return (HomeActivity) next(main);
    }

    /** The add page (CourseListActivity), from the last page of the course tab with the user's two courses. */
    static CourseListActivity addPage(HomeActivity home) {
        ViewPager pager = home.findViewById(R.id.course_pager);
        AppRun.until(() -> pager.getAdapter().getCount() == 3);
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        text(pager, home.getString(R.string.course_add)).performClick();
        return (CourseListActivity) next(home);
    }

    /** Starts the activity that the given one asked for last, with its intent. */
    static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The child of the pager whose page shows the given text. */
    static View page(ViewGroup pager, String text) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (text(pager.getChildAt(i), text) != null) return pager.getChildAt(i);
        }
        throw new AssertionError("no page shows " + text);
    }

    /** The shown view under root whose text is the given one, or null. */
    static TextView text(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
