/*
 * Signs in through the screens a user would touch: MainActivity's phone button opens
 * LoginActivity, whose requests go to the StubServer that AppRun.server() returns. The tests cover
 * a wrong then right password, an empty phone refused before any request, registering with an SMS
 * code and a profile, resetting a forgotten password, and a WeChat auth response. Each screen
 * opened by another is built from the intent that one started, taken with getNextStartedActivity.
 * shown and textIn search a window's whole view tree for text, so messages are found without
 * naming their views.
 */
package com.zalnera.waiyutu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.zalnera.stub.StubServer;
import com.zalnera.waiyutu.activity.ForgotPwdActivity;
import com.zalnera.waiyutu.activity.LoginActivity;
import com.zalnera.waiyutu.activity.MainActivity;
import com.zalnera.waiyutu.activity.RegisterActivity;
import com.zalnera.waiyutu.activity.UserProfileActivity;
import com.zalnera.waiyutu.model.User;
import com.zalnera.waiyutu.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** MainActivity's phone button, as a user taps it, opens LoginActivity. */
    private static LoginActivity openLogin() {
        // Called for its side effect, so the server exists before MainActivity is built.
        AppRun.server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.iv_phone_login).performClick();
        return Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Sets the field's text directly, with no key events.
     */
    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void phoneSignInRefusesAWrongPasswordAndStoresTheUserOnTheRightOne() {
        LoginActivity login = openLogin();
        type(login, R.id.activity_login_phone, StubServer.DEMO_PHONE);
        type(login, R.id.activity_login_password, "wrong1");
        login.findViewById(R.id.common_top_bar_action).performClick();
        // Tapping the action before the agreement box is checked starts nothing.
        assertNull("nothing is sent before the agreement is checked", shadowOf(login).getNextStartedActivity());
        login.findViewById(R.id.activity_login_checkbtn).performClick();
        login.findViewById(R.id.common_top_bar_action).performClick();
        // Waits until the failure text appears anywhere in the window; the activity must still be
        // open after it.
        AppRun.until(() -> shown(login, R.string.login_failure));
        assertFalse(login.isFinishing());
        type(login, R.id.activity_login_password, StubServer.DEMO_PASSWORD);
        login.findViewById(R.id.common_top_bar_action).performClick();
        AppRun.until(login::isFinishing);
        // After the right password, "user_info" holds the demo user's id.
        assertEquals(StubServer.DEMO_USER_ID, login.getSharedPreferences("user_info", 0).getString("user_id", null));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The MainActivity intent carries "f" set to 1.
        assertEquals(1, next.getIntExtra("f", 0));
    }

    @Test
    public void anEmptyPhoneIsRefusedWithoutAsking() {
        LoginActivity login = openLogin();
        // The number of calls before the tap, so only calls made after it are checked.
        int before = AppRun.server().calls().size();
        login.findViewById(R.id.activity_login_checkbtn).performClick();
        login.findViewById(R.id.common_top_bar_action).performClick();
        assertEquals(login.getString(R.string.phone_invalid),
                ((TextView) login.findViewById(R.id.activity_login_phone_error_text)).getText().toString());
        // The sublist from before to the end holds this test's calls, and none of them is
        // user_login.
        assertFalse(AppRun.server().calls().subList(before, AppRun.server().calls().size()).contains("api/v1/user_login"));
    }

    @Test
    public void aRegisteredAccountCanSignIn() {
        StubServer server = AppRun.server();
        LoginActivity login = openLogin();
        login.findViewById(R.id.activity_login_register_text).performClick();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        type(register, R.id.phone_input, "13900001111");
        type(register, R.id.password_input, "abcdef");
        type(register, R.id.confirm_input, "abcdef");
        register.findViewById(R.id.send_code_button).performClick();
        AppRun.until(() -> textIn(register.getWindow().getDecorView(), "验证码已发送"));
        // The code typed is the one the server recorded as the last SMS sent to that phone.
        type(register, R.id.code_input, server.store().lastSms.get("13900001111").code);
        register.findViewById(R.id.agree_button).performClick();
        register.findViewById(R.id.submit_button).performClick();
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, shadowOf(register).getNextStartedActivity()).setup().get();
        type(profile, R.id.user_profile_nickname, "新同学");
        profile.findViewById(R.id.user_profile_submit).performClick();
        // Both the profile and the register screens must finish.
        AppRun.until(() -> profile.isFinishing() && register.isFinishing());
        // Nothing is typed here, so the sign-in succeeds only if the login screen holds the new
        // account's details once registration ends.
        login.findViewById(R.id.activity_login_checkbtn).performClick();
        login.findViewById(R.id.common_top_bar_action).performClick();
        AppRun.until(login::isFinishing);
        assertEquals("新同学", User.getCurrentUser().getNickname());
    }

    @Test
    public void aForgottenPasswordIsReset() {
        StubServer server = AppRun.server();
        LoginActivity login = openLogin();
        login.findViewById(R.id.activity_login_forgot_pwd).performClick();
        ForgotPwdActivity forgot = Robolectric.buildActivity(ForgotPwdActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        type(forgot, R.id.forgot_pwd_phone, StubServer.DEMO_PHONE);
        forgot.findViewById(R.id.forgot_pwd_send_code).performClick();
        AppRun.until(() -> textIn(forgot.getWindow().getDecorView(), "验证码已发送"));
        type(forgot, R.id.forgot_pwd_code, server.store().lastSms.get(StubServer.DEMO_PHONE).code);
        type(forgot, R.id.forgot_pwd_password, "newpass1");
        forgot.findViewById(R.id.forgot_pwd_submit).performClick();
        // The finally block puts the demo password back, so later tests that sign in with
        // DEMO_PASSWORD on the same store still work if an assertion here fails.
        try {
            AppRun.until(forgot::isFinishing);
            assertEquals("newpass1", server.store().byPhone(StubServer.DEMO_PHONE).password);
        } finally {
            server.store().byPhone(StubServer.DEMO_PHONE).password = StubServer.DEMO_PASSWORD;
        }
    }

    @Test
    public void weChatSignInRunsThroughToTheAppsOwnSignIn() {
        StubServer server = AppRun.server();
        // MainActivity is built first, as on a normal start, before the WeChat entry screen.
        Robolectric.buildActivity(MainActivity.class).setup();
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        // errCode 0 with code "abc" is a successful auth response; the nickname waited for below
        // carries the same code.
        resp.errCode = 0;
        resp.code = "abc";
        entry.onResp(resp);
        // The nickname WeChat gives is sent to the profile, and the restarted session brings it back.
        AppRun.until(() -> "微信用户abc".equals(User.getCurrentUser().getNickname()));
        assertTrue(server.calls().contains("api/v1/user_update_profile"));
    }

    private static boolean shown(android.app.Activity a, int stringId) {
        // Looks for the string resource's text in the activity's window.
        return textIn(a.getWindow().getDecorView(), a.getString(stringId));
    }

    /**
     * Depth-first search: true at the first TextView whose text contains the string, so buttons
     * and edit fields match too; false once every child is checked.
     */
    private static boolean textIn(android.view.View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (textIn(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
