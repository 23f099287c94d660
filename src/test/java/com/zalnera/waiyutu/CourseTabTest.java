/*
 * Two checks on HomeActivity's course tab for a fresh CourseRun user. The pager shows both added
 * courses plus the add page, and tapping the Japanese course's page starts CourseDetailActivity
 * for course "2". A COURSE_FRAGMENT_ANIM local broadcast hides the animated card bubble once
 * last_create_card_time holds today's date.
 */
package com.zalnera.waiyutu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.zalnera.waiyutu.activity.HomeActivity;
import com.zalnera.waiyutu.model.CourseDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CourseTabTest {

    @Test
    public void theCourseTabPagesThroughTheUsersCoursesAndOpensOne() {
        HomeActivity home = CourseRun.home();
        ViewPager pager = home.findViewById(R.id.course_pager);
        // course_added_list is stored in the Course table; pages follow sort, highest first.
        AppRun.until(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3
                && CourseRun.text(pager, "Japanese for Beginners") != null);

        CourseRun.page(pager, "Japanese for Beginners").performClick();
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals("com.zalnera.waiyutu.activity.CourseDetailActivity", detail.getComponent().getClassName());
        assertEquals("2", ((CourseDetails) detail.getParcelableExtra("course")).course_id);
    }

    @Test
    public void theAnimationBroadcastSwapsTheCardBubbleForTheOrbitOnceACardWasMadeToday() {
        HomeActivity home = CourseRun.home();
        View bubble = home.findViewById(R.id.card_guide_image);
        // A new user has no card date stored, so the bubble starts visible and animating.
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertNotNull(bubble.getAnimation());

        // Today's date is written as yyyy-MM-dd with commit() before the broadcast is sent, so the
        // receiver reads the new value.
        home.getSharedPreferences(CourseRun.user.id + "_user_info", 0).edit()
                .putString("last_create_card_time", new SimpleDateFormat("yyyy-MM-dd").format(new Date())).commit();
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("com.zalnera.waiyutu.COURSE_FRAGMENT_ANIM"));
        // The local broadcast is delivered on the main looper, so idling it runs the receiver
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, bubble.getVisibility());
        assertNull(bubble.getAnimation());
    }
}
