/*
 * Checks the teacher list and the message screen after AppRun.home() has brought the app to its
 * home state. The teacher list test follows paging by the adapter's count, which includes a header
 * and a footer: 22 is 20 teachers plus both, and 26 is after scrolling to the end.
 */
package com.zalnera.waiyutu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.zalnera.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalnera.waiyutu.activity.MsgActivity;
import com.zalnera.waiyutu.activity.TeacherListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TeacherListTest {

    /** The first page shows 20 teachers and the "more" footer; scrolling to the end loads the rest. */
    @Test
    public void listPagesInMoreTeachersOnScroll() {
        AppRun.home();
        TeacherListActivity activity = Robolectric.buildActivity(TeacherListActivity.class).setup().get();
        // The pull-to-refresh wrapper holds the ListView whose adapter is counted.
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.tea_list)).getRefreshableView();
        // header + teachers + footer
        AppRun.until(() -> list.getAdapter().getCount() == 22);
        // Position 1 is the first teacher, since 0 is the header.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Lily老师", ((android.widget.TextView) row.findViewById(R.id.text_nickname)).getText().toString());
        assertTrue(((android.widget.TextView) row.findViewById(R.id.tv_price)).getText().toString().endsWith("298/年"));
        // Selecting position 21, the footer, reaches the end of the list and starts loading the
        // next page.
        list.setSelection(21);
        // 26 is the header, 24 teachers and the footer, so the second page adds 4.
        AppRun.until(() -> list.getAdapter().getCount() == 26);
        // The footer at position 25 is GONE once the last page is in.
        assertEquals(View.GONE, list.getAdapter().getView(25, null, list).getVisibility());
    }

    /** MsgActivity holds the message tab's list. */
    @Test
    public void msgActivityShowsTheMessages() {
        AppRun.home();
        MsgActivity activity = Robolectric.buildActivity(MsgActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.listview) instanceof PullToRefreshListView);
        assertEquals("消息", ((android.widget.TextView) activity.findViewById(R.id.header_title)).getText().toString());
    }
}
