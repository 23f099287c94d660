/*
 * Cold-starts MainActivity with no saved session against the stub server. In one test the splash
 * gives way to sign-in once the server config supplies an agreement version. In the other, the
 * weixin login button only shows an agreement hint until the popup is checked and submitted; after
 * that the same button shows a toast saying the client is missing.
 */
package com.zalnera.waiyutu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.zalnera.waiyutu.activity.MainActivity;
import com.zalnera.waiyutu.model.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void coldStartReachesSignInWithTheServersConfig() {
        AppRun.server();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View signIn = activity.findViewById(R.id.rl_main_container);
        // Both parts are awaited: the sign-in container must be visible, and agreement_version
        // above 0 shows that the server config has been applied.
        AppRun.until(() -> signIn.getVisibility() == View.VISIBLE && AppConfig.getAppConfig().agreement_version > 0);
        assertEquals(View.GONE, activity.findViewById(R.id.rl_splash_container).getVisibility());
        // isShown also requires every ancestor to be visible, not just the button itself.
        assertTrue(activity.findViewById(R.id.iv_phone_login).isShown());
    }

    @Test
    public void weChatSignInWaitsForTheAgreementAndNeedsWeChat() {
        AppRun.server();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRun.until(() -> shadowOf(activity.getApplication()).getLatestPopupWindow() != null);
        activity.findViewById(R.id.iv_weixin_login).performClick();
        // A click before agreeing only reveals the hint.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_hint_new_agreement_weixin_login).getVisibility());
        View popup = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.btnAgree).performClick();
        // btnAgree is clicked before tvSubmit, because submitting alone does not accept the
        // agreement, as HomeActivityTest also checks.
        popup.findViewById(R.id.tvSubmit).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.tv_hint_new_agreement_weixin_login).getVisibility());
        activity.findViewById(R.id.iv_weixin_login).performClick();
        // After acceptance, the second click reaches the client check and ends in this toast.
        assertEquals("请安装微信客户端", ShadowToast.getTextOfLatestToast());
    }
}
