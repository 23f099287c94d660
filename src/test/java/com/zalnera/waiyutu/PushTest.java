/*
 * Starts the app as an OPPO phone, restores a new user's session from stored preferences, lets
 * MainActivity forward to HomeActivity and then checks the push token. The token the app keeps in
 * AppConfig2.pushToken must equal the device token that the StubServer stored for that user. Every
 * read or change of the store in this test holds the store's monitor.
 */
package com.zalnera.waiyutu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import com.zalnera.stub.StubServer;
import com.zalnera.stub.Store;
import com.zalnera.waiyutu.activity.HomeActivity;
import com.zalnera.waiyutu.activity.MainActivity;
import com.zalnera.waiyutu.activity.WytApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import cn.zalnera.AppConfig2;

/** Push registration from the application's start on an OPPO phone. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PushTest.OppoPhone.class)
public class PushTest {
    /** The app as it starts on a phone whose maker is OPPO. */
    public static class OppoPhone extends WytApplication {
        @Override
        public void onCreate() {
            // The maker is set before super.onCreate, so any maker check made while the
            // application starts sees OPPO.
            ShadowBuild.setManufacturer("OPPO");
            super.onCreate();
        }
    }

    @Test
    public void theTokenOfTheMakersPushServiceReachesTheServerForTheUser() {
        StubServer server = AppRun.server();
        Application app = RuntimeEnvironment.getApplication();
        Store.User user;
        String token;
        // The new user and its token are made under the store's lock.
        synchronized (server.store()) {
            user = server.store().newUser("13712345678", "123456", "小兔");
            token = server.store().issueToken(user);
        }
        app.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
                .putString("user_id", user.id).putString("access_token", token).commit();
        // Marks the agreement as already shown at version 99, so start-up does not stop at it.
        app.getSharedPreferences("agreement", Context.MODE_PRIVATE).edit()
                .putBoolean("showed_argeement", true).putInt("agreement_version", 99).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // peek leaves the intent in place so the next line can take it to build HomeActivity.
        AppRun.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Robolectric.buildActivity(HomeActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Polls, under the store's lock, until the server has recorded a device for the user.
        AppRun.until(() -> {
            synchronized (server.store()) {
                return !user.device.isEmpty();
            }
        });
        // The token must be non-empty, so the equality below cannot pass on two empty values.
        assertFalse(AppConfig2.pushToken.isEmpty());
        synchronized (server.store()) {
            assertEquals(AppConfig2.pushToken, user.device.get("token"));
        }
    }
}
