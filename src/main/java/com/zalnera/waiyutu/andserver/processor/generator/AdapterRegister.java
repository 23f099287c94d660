/*
 * Registers AndServer handler adapters for a controller path. The list mapped to that path and the
 * shared "default" list are both added to the Register. The constructor fills only "default", with
 * the upload and page controller adapters, so every path receives those two.
 */
package com.zalnera.waiyutu.andserver.processor.generator;

import android.content.Context;

import com.zalnera.waiyutu.web.controller.PageControllerAdapter;
import com.zalnera.waiyutu.web.controller.UploadControllerAdapter;
import com.yanzhenjie.andserver.framework.handler.HandlerAdapter;
import com.yanzhenjie.andserver.register.OnRegister;
import com.yanzhenjie.andserver.register.Register;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AdapterRegister implements OnRegister {

    private Map<String, List<HandlerAdapter>> mMap;

    public AdapterRegister() {
        mMap = new HashMap<>();

        List<HandlerAdapter> defaultAdapters = new ArrayList<>();

        defaultAdapters.add(new UploadControllerAdapter());
        defaultAdapters.add(new PageControllerAdapter());

        mMap.put("default", defaultAdapters);
    }

    @Override
    public void onRegister(Context context, String controllerPath, Register register) {
        // An unknown path starts from an empty list instead of null.
        List<HandlerAdapter> adapters = mMap.get(controllerPath);
        if (adapters == null) {
            adapters = new ArrayList<>();
        }

        List<HandlerAdapter> commonsAdapters = mMap.get("default");
        // The identity check keeps the default list from being appended to itself when
        // controllerPath is "default", which would register each adapter twice.
        if (commonsAdapters != null && !commonsAdapters.isEmpty() && commonsAdapters != adapters) {
            adapters.addAll(commonsAdapters);
        }

        if (!adapters.isEmpty()) {
            for (HandlerAdapter adapter : adapters) {
                register.addAdapter(adapter);
            }
        }
    }
}
