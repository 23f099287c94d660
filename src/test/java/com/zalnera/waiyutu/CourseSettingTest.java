package com.zalnera.waiyutu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zalnera.waiyutu.activity.CourseSettingActivity;
import com.zalnera.waiyutu.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CourseSettingTest {

    private static View row(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void unpinningACourseTakesItOffTheTabAndUploadsTheNewOrder() {
        HomeActivity home = CourseRun.home();
        ViewPager pager = home.findViewById(R.id.course_pager);
        AppRun.until(() -> pager.getAdapter().getCount() == 3 && CourseRun.text(pager, "Japanese for Beginners") != null);
        CourseRun.page(pager, "Japanese for Beginners").findViewById(R.id.course_setting).performClick();
        CourseSettingActivity setting = (CourseSettingActivity) CourseRun.next(home);
        RecyclerView list = setting.findViewById(R.id.recycler_view);

        // The pin of a pinned course opens its row; the revealed action unpins it.
        row(list, 0, R.id.pin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        row(list, 0, R.id.pinned_actions).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, setting.getSharedPreferences(CourseRun.user.id + "_user_info", 0).getInt("unplace", 0));
        assertEquals(View.VISIBLE, row(list, 1, R.id.section).getVisibility());
        // The tab now shows one course and the add page.
        assertEquals(2, pager.getAdapter().getCount());

        setting.findViewById(R.id.nav_prev).performClick();
        AppRun.until(() -> CourseRun.user.profile.containsKey("synced_at"));
        assertEquals("1", CourseRun.user.added.get("1").get("sort"));
        assertEquals("0", CourseRun.user.added.get("2").get("sort"));
    }
}
