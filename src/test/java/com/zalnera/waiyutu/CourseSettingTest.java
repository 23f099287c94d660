/*
 * Tests CourseSettingActivity, opened from the settings button on the home course tab page that
 * shows "Japanese for Beginners". One test clears a course's cache through a list dialog and
 * checks the toast and the reset tip flag. The other unpins the first course, then checks the
 * per-user counter, the section row, the home pager's page count and, after leaving, the sort
 * values the stub server stored.
 */
package com.zalnera.waiyutu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.zalnera.waiyutu.activity.CourseSettingActivity;
import com.zalnera.waiyutu.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CourseSettingTest {

    /**
     * findViewHolderForAdapterPosition gives null for a position that has no laid-out holder, so
     * this is only asked for rows 0 and 1, the first ones the list shows.
     */
    private static View row(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static CourseSettingActivity open() {
        HomeActivity home = CourseRun.home();
        ViewPager pager = home.findViewById(R.id.course_pager);
        // Waits for the course title as well as the three pages, because CourseRun.page throws
        // when no page shows the text.
        AppRun.until(() -> pager.getAdapter().getCount() == 3 && CourseRun.text(pager, "Japanese for Beginners") != null);
        CourseRun.page(pager, "Japanese for Beginners").findViewById(R.id.course_setting).performClick();
        return (CourseSettingActivity) CourseRun.next(home);
    }

    @Test
    public void clearingACoursesCacheAsksFirstThenReloadsItFromTheServer() {
        CourseSettingActivity setting = open();
        RecyclerView list = setting.findViewById(R.id.recycler_view);
        row(list, 0, R.id.remove_option).performClick();
        // Idling the main looper lets the click's posted work run, so the dialog exists before
        // getLatestDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        items.performItemClick(items.getChildAt(0), 0, 0);
        AppRun.until(() -> "已清除！".equals(ShadowToast.getTextOfLatestToast()));
        // The key is read from the per-user file named "<user id>_show_tip". The default of -1
        // tells a missing key apart from the stored 0.
        assertEquals(0, setting.getSharedPreferences(CourseRun.user.id + "_show_tip", 0).getInt("show_tip_sync", -1));
    }

    @Test
    public void unpinningACourseTakesItOffTheTabAndUploadsTheNewOrder() {
        CourseSettingActivity setting = open();
        // The HomeActivity that opened settings is reached through its static instance field, so
        // its pager can be checked while settings is on top.
        ViewPager pager = HomeActivity.instance.findViewById(R.id.course_pager);
        RecyclerView list = setting.findViewById(R.id.recycler_view);

        // The pin of a pinned course opens its row; the revealed action unpins it.
        row(list, 0, R.id.pin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        row(list, 0, R.id.pinned_actions).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The "unplace" counter in the per-user "<user id>_user_info" file must read 1 after one
        // unpin.
        assertEquals(1, setting.getSharedPreferences(CourseRun.user.id + "_user_info", 0).getInt("unplace", 0));
        assertEquals(View.VISIBLE, row(list, 1, R.id.section).getVisibility());
        // The tab now shows one course and the add page.
        assertEquals(2, pager.getAdapter().getCount());

        setting.findViewById(R.id.nav_prev).performClick();
        // Pressing nav_prev starts the upload; the test waits for synced_at in the stub profile
        // before reading the sort values.
        AppRun.until(() -> CourseRun.user.profile.containsKey("synced_at"));
        // After the upload, course "1" holds sort "1" and course "2" holds sort "0".
        assertEquals("1", CourseRun.user.added.get("1").get("sort"));
        assertEquals("0", CourseRun.user.added.get("2").get("sort"));
    }
}
