package com.zalnera.waiyutu.activity;

import com.yanzhenjie.andserver.Server;
import com.zalnera.waiyutu.web.NetUtils;

/**
 * Shows the Wi-Fi upload server's state on its screen: the address once it runs, the hint once it
 * stops. AndServer calls it on the main thread.
 */
class ServerStatusListener implements Server.ServerListener {
    private final ImportAudioDescActivity activity;

    ServerStatusListener(ImportAudioDescActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStarted() {
        ImportAudioDescActivity.updateAddressText(activity, NetUtils.getLocalIPAddress().getHostAddress());
    }

    @Override
    public void onStopped() {
        ImportAudioDescActivity.showStoppedStatus(activity);
    }

    @Override
    public void onException(Exception e) {
        e.printStackTrace();
    }
}
