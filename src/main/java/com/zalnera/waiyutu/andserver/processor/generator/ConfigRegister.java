/*
 * Applies the web configuration for a controller path to an AndServer Register. It takes the
 * path's WebConfig, falling back to the "default" AppConfig, and lets it fill a fresh Delegate. It
 * then registers each website the delegate holds as an adapter and copies the delegate's multipart
 * settings.
 */
package com.zalnera.waiyutu.andserver.processor.generator;

import android.content.Context;

import com.zalnera.waiyutu.web.component.AppConfig;
import com.yanzhenjie.andserver.framework.config.Delegate;
import com.yanzhenjie.andserver.framework.config.WebConfig;
import com.yanzhenjie.andserver.framework.website.Website;
import com.yanzhenjie.andserver.register.OnRegister;
import com.yanzhenjie.andserver.register.Register;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ConfigRegister implements OnRegister {

    private Map<String, WebConfig> mMap;

    public ConfigRegister() {
        mMap = new HashMap<>();
        mMap.put("default", new AppConfig());
    }

    @Override
    public void onRegister(Context context, String controllerPath, Register register) {
        WebConfig config = mMap.get(controllerPath);
        if (config == null) {
            config = mMap.get("default");
        }

        if (config != null) {
            // A new Delegate on each call, so websites from earlier calls do not carry over.
            Delegate delegate = Delegate.newInstance();
            config.onConfig(context, delegate);

            List<Website> websites = delegate.getWebsites();
            if (websites != null && !websites.isEmpty()) {
                for (Website website : websites) {
                    register.addAdapter(website);
                }
            }

            // Set even when no websites were added; it is skipped only when neither the path nor
            // "default" has a config.
            register.setMultipart(delegate.getMultipart());
        }
    }
}
