/*
 * Walks the course add page for a fresh stub user who has courses 1 and 2. It switches the
 * language category and refreshes the category list by a pull, counting one more course_list
 * request on the stub server. It then opens the user's course details list and checks that its
 * first row starts CourseDetailActivity for course "1".
 */
package com.zalnera.waiyutu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.zalnera.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalnera.waiyutu.activity.CourseListActivity;
import com.zalnera.waiyutu.model.CourseDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CourseListTest {

    @Test
    public void theAddPageBrowsesCategoriesByLanguageAndTheUsersCourses() {
        // CourseRun.home signs the user in and reaches HomeActivity; addPage goes from the course
        // tab's last page to CourseListActivity.
        CourseListActivity list = CourseRun.addPage(CourseRun.home());
        View root = list.getWindow().getDecorView();

        AppRun.until(() -> CourseRun.text(root, "英语口语") != null);
        CourseRun.text(root, "日语").performClick();
        // Both conditions are needed: the new category's entry must show and the old one must be
        // gone, so the list was replaced rather than extended.
        AppRun.until(() -> CourseRun.text(root, "日语基础") != null && CourseRun.text(root, "英语口语") == null);

        // A pull on the category list asks for it again.
        PullToRefreshListView categories = list.findViewById(R.id.courses_list);
        // The baseline counts course_list calls already made by the first loads, so the later
        // check calls + 1 means exactly one new request.
        long calls = AppRun.server().calls().stream().filter("api/v1/course_list"::equals).count();
        long t = SystemClock.uptimeMillis();
        // A synthetic drag with one shared down time: press at (100, 10), then release 590 pixels
        // lower 300 ms later.
        categories.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        categories.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, 600, 0));
        // The count is only compared after the refresh ends, so the request has had time to reach
        // the server.
        AppRun.until(() -> !categories.isRefreshing());
        assertEquals(calls + 1, AppRun.server().calls().stream().filter("api/v1/course_list"::equals).count());

        CourseRun.text(root, list.getString(R.string.courses_details)).performClick();
        // getRefreshableView gives the inner ListView, whose children are the rows that are
        // searched and clicked.
        ListView details = ((PullToRefreshListView) list.findViewById(R.id.courses_details_list)).getRefreshableView();
        AppRun.until(() -> CourseRun.text(details, "3课") != null);
        assertNotNull(CourseRun.text(details, list.getString(R.string.courses_open)));
        details.performItemClick(details.getChildAt(0), 0, 0);
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals("com.zalnera.waiyutu.activity.CourseDetailActivity", detail.getComponent().getClassName());
        // The course extra is read back as the Parcelable CourseDetails, so the id check also
        // covers the parcel round trip.
        assertEquals("1", ((CourseDetails) detail.getParcelableExtra("course")).course_id);
    }
}
