/*
 * Android service that owns an AndServer web server on port 8080 with a 10-second timeout.
 * onCreate builds the server, each onStartCommand starts it, and onDestroy shuts it down. Server
 * lifecycle events go to AndServerManage, which broadcasts them to the activity.
 */
package com.zalnera.waiyutu.web;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.yanzhenjie.andserver.AndServer;
import com.yanzhenjie.andserver.Server;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

/**
 * 服务
 */
public class CoreService extends Service {
    private Server mServer;

    @Override
    public void onCreate() {
        mServer = AndServer.webServer(this)
                .port(8080)
                .timeout(10, TimeUnit.SECONDS)
                .listener(new Server.ServerListener() {
                    @Override
                    public void onStarted() {
                        // The local address is looked up only once the server is up, and its host
                        // address is sent as the start message.
                        InetAddress address = NetUtils.getLocalIPAddress();
                        AndServerManage.onServerStart(CoreService.this, address.getHostAddress());
                    }

                    @Override
                    public void onStopped() {
                        AndServerManage.onServerStop(CoreService.this);
                    }

                    @Override
                    public void onException(Exception e) {
                        e.printStackTrace();
                        // The exception message, which may be null, is broadcast as the error
                        // text.
                        AndServerManage.onServerError(CoreService.this, e.getMessage());
                    }
                })
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        stopServer();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startServer();
        // START_STICKY asks the system to recreate the service after it is killed; that calls
        // onStartCommand again, which restarts the server.
        return START_STICKY;
    }

    private void startServer() {
        mServer.startup();
    }

    private void stopServer() {
        mServer.shutdown();
    }
}
