/*
 * From a fresh CourseRun home, presses the learn button. It checks that the stub server counted
 * one visit under the key "<user id>|1". It then opens LearnStepsActivity and checks its four-row
 * step list. Finally, it checks that the tip's clickable span starts an ACTION_VIEW search for the
 * end_word string.
 */
package com.zalnera.waiyutu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnera.waiyutu.activity.HomeActivity;
import com.zalnera.waiyutu.activity.LearnStepsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LearnStepsTest {

    @Test
    public void theLearnButtonCountsTheVisitAndShowsTheStepsWithTheirLink() {
        HomeActivity home = CourseRun.home();
        ViewPager pager = home.findViewById(R.id.course_pager);
        // Waits for the three course pages first, so the course data has loaded before learn is
        // pressed.
        AppRun.until(() -> pager.getAdapter().getCount() == 3);
        home.findViewById(R.id.learn_btn).performClick();
        // Peek leaves the intent in place, so CourseRun.next can take it further down.
        AppRun.until(() -> shadowOf(home).peekNextStartedActivity() != null);
        // Integer.valueOf makes the boxed comparison match the Integer stored in the stats map.
        assertEquals(Integer.valueOf(1), AppRun.server().store().stats.get(CourseRun.user.id + "|1"));

        LearnStepsActivity steps = (LearnStepsActivity) CourseRun.next(home);
        ListView list = steps.findViewById(R.id.listview);
        assertEquals(4, list.getAdapter().getCount());
        // getView(3, null, list) inflates the last of the four rows directly, with no layout pass
        // needed.
        View last = list.getAdapter().getView(3, null, list);
        assertEquals(steps.getString(R.string.learnstep_title3), ((TextView) last.findViewById(R.id.lesson_sentence_ch)).getText().toString());
        TextView tip = steps.findViewById(R.id.study_intro_tips);
        Spanned text = (Spanned) tip.getText();
        // The first ClickableSpan in the tip's text is invoked directly, as a tap on the link
        // would do; the started intent is captured by the shadow.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(tip);
        Intent search = shadowOf(steps).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertEquals("https://www.baidu.com/s?wd=" + steps.getString(R.string.end_word), search.getData().toString());
    }
}
