/*
 * Checks two paths from a signed-in course home. The word picker on a voice card saves the chosen
 * word locally and binds it to the card on the stub server. The course tab's card guide opens the
 * voice card page and records in the user's preferences that the guide was used. The second test
 * changes a server config value and sets it back in finally, since the server is shared.
 */
package com.zalnera.waiyutu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnera.waiyutu.activity.CardToWordsActivity;
import com.zalnera.waiyutu.activity.HomeActivity;
import com.zalnera.waiyutu.activity.OpenVoiceCardActivity;
import com.zalnera.waiyutu.utils.StudyDatabaseHelper;

import cn.zalnera.AppConfig2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CardToWordsTest {

    @Test
    public void aCardsWordChosenAmongItsTagsIsKeptAndBoundToTheCard() {
        HomeActivity home = CourseRun.home();
        // As a voice card's long press opens it (CardToWordsLongClickListener).
        Intent intent = new Intent(home, CardToWordsActivity.class)
                .putExtra("content", "Hello, world! it's well-known").putExtra("card_id", "c9");
        CardToWordsActivity words = Robolectric.buildActivity(CardToWordsActivity.class, intent).setup().get();
        ViewGroup tags = words.findViewById(R.id.chat_tagLayout);
        // The card text splits into 4 tags: Hello, world, it's and well-known. The comma and
        // exclamation mark are dropped; the apostrophe and hyphen stay inside their words.
        assertEquals(4, tags.getChildCount());
        assertEquals("it's", ((TextView) tags.getChildAt(2)).getText().toString());
        // Tag index 1 is world, which then shows as the chosen word.
        tags.getChildAt(1).performClick();
        assertEquals("world", ((TextView) words.findViewById(R.id.chat_nickname)).getText().toString());

        words.findViewById(R.id.chat_send).performClick();
        Map<String, Object> key = new HashMap<>();
        key.put("text", "world");
        StudyDatabaseHelper table = new StudyDatabaseHelper(words, AppConfig2.userDbName, null, 1, AppConfig2.wordSchema());
        // Sending stores the word in the local word table; exactly one row has text world.
        assertEquals(1, table.queryByFields(key, "text", null).size());
        AppRun.until(() -> AppRun.server().calls().contains("api/v1/word_card_bind"));
        // The bind must reach the server: the card_words query for card c9 now lists world.
        AppRun.until(() -> CourseDetailTest.stubGet("card_words?user_id=" + CourseRun.user.id + "&card_id=c9").contains("\"world\""));
    }

    @Test
    public void theCourseTabsCardGuideOpensTheVoiceCardPageOnce() {
        // Setting post_first to 1 on the server makes the course tab show the card guide.
        AppRun.server().store().config.put("post_first", 1L);
        try {
            HomeActivity home = CourseRun.home();
            home.findViewById(R.id.guide_layout).performClick();
            AppRun.until(() -> shadowOf(home).peekNextStartedActivity() != null);
            OpenVoiceCardActivity open = (OpenVoiceCardActivity) CourseRun.next(home);
            open.findViewById(R.id.open_card_start).performClick();
            // The flag is kept in a preferences file named after the user id, so each user sees
            // the guide on its own terms.
            assertEquals(1, open.getSharedPreferences(CourseRun.user.id + "_user_info", 0).getInt("post_first", 0));
            assertEquals("com.zalnera.waiyutu.activity.VoiceCardActivity",
                    shadowOf(open).getNextStartedActivity().getComponent().getClassName());
            assertTrue(open.isFinishing());
        } finally {
            // The flag goes back to 0 even if the test fails, so later tests on the shared server
            // don't see the guide.
            AppRun.server().store().config.put("post_first", 0L);
        }
    }
}
