/*
 * Builds HomeActivity directly against the stub server, with no session, and checks three startup
 * behaviours. Clicking a tab changes the header title. A release version newer than the installed
 * one raises an AlertDialog. A raised agreement_version shows the agreement popup, which records
 * the version only after its box is checked and submitted.
 */
package com.zalnera.waiyutu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalnera.stub.StubServer;
import com.zalnera.waiyutu.activity.HomeActivity;
import com.zalnera.waiyutu.model.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void tabsSwitchTheHeader() {
        // Called only to have the stub server running before the activity is built; the return
        // value is not used.
        AppRun.server();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TextView header = home.findViewById(R.id.home_header_title);
        assertEquals("课程", header.getText().toString());
        ((ViewGroup) home.findViewById(R.id.home_tab_layout)).getChildAt(4).performClick();
        // Child 4 of home_tab_layout is the tab whose header reads "我的", the same index MeTest
        // uses to reach the "my" list.
        assertEquals("我的", header.getText().toString());
    }

    @Test
    public void aNewerReleaseIsOffered() {
        StubServer server = AppRun.server();
        // The release version in the shared store is raised for this test only.
        server.store().release.put("version", "1.2");
        try {
            Robolectric.buildActivity(HomeActivity.class).setup();
            AppRun.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Restored in finally, so later tests reading the same store see "1.0" even when an
            // assertion here fails.
            server.store().release.put("version", "1.0");
        }
    }

    @Test
    public void anUpdatedAgreementMustBeAcceptedAgain() {
        AppRun.server();
        // The static AppConfig is changed before the activity is built, so startup sees version 2
        // as newer than the one saved.
        AppConfig.getAppConfig().agreement_version = 2;
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AppRun.until(() -> shadowOf(home.getApplication()).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(home.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        content.findViewById(R.id.tvSubmit).performClick();
        // Submitting without checking btnAgree must leave the popup open; only the second submit,
        // after the check, stores the version.
        assertTrue("not accepted before the box is checked", popup.isShowing());
        content.findViewById(R.id.btnAgree).performClick();
        content.findViewById(R.id.tvSubmit).performClick();
        assertEquals(2, home.getSharedPreferences("agreement", Context.MODE_PRIVATE).getInt("agreement_version", 0));
    }
}
