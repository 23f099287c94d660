package com.zalnera.waiyutu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zalnera.waiyutu.activity.MainActivity;
import com.zalnera.waiyutu.model.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void coldStartReachesSignInWithTheServersConfig() {
        AppRun.server();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View signIn = activity.findViewById(R.id.rl_main_container);
        AppRun.until(() -> signIn.getVisibility() == View.VISIBLE && AppConfig.getAppConfig().agreement_version > 0);
        assertEquals(View.GONE, activity.findViewById(R.id.rl_splash_container).getVisibility());
        assertTrue(activity.findViewById(R.id.iv_phone_login).isShown());
    }
}
