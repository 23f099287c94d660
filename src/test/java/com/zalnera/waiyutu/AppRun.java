package com.zalnera.waiyutu;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.zalnera.stub.StubServer;
import com.zalnera.waiyutu.activity.HomeActivity;
import com.zalnera.waiyutu.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Runs the app against the stub server: starts the server, points the app at it, and lets the
 * main looper and the network threads run until a condition holds.
 */
public final class AppRun {
    private static StubServer server;
    private static boolean chatUp;

    private AppRun() {
    }

    /** Starts the stub server once per JVM and points ApiUrls and the WeChat sign-in at it. */
    public static StubServer server() {
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("waiyutu.api", server.baseUrl());
            System.setProperty("waiyutu.wechat.api", server.rootUrl());
            System.setProperty("waiyutu.chat.upload", server.rootUrl() + "im/api/upload.php");
            // The chat's XMPP server (build/chat-servers.sh) and the trust store of its certificate.
            System.setProperty("waiyutu.xmpp.host", "127.0.0.1");
            System.setProperty("javax.net.ssl.trustStore", new File("target/chat/xmpp-trust.p12").getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("waiyutu.baidu.api", server.rootUrl());
        }
        return server;
    }

    /** Starts the chat's XMPP and AMQP servers on 127.0.0.1 unless they are up (build/chat-servers.sh). */
    public static void chatServers() {
        server();
        if (chatUp) return;
        try {
            Process p = new ProcessBuilder("bash", "build/chat-servers.sh").inheritIO().start();
            if (p.waitFor() != 0) throw new IllegalStateException("build/chat-servers.sh failed");
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        try {
            XmppPeer.account(StubServer.DEMO_USER_ID, StubServer.DEMO_TOKEN);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        chatUp = true;
    }

    /** Signs the demo user in (its saved session) and follows MainActivity to HomeActivity. */
    public static HomeActivity home() {
        server();
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
                .putString("user_id", StubServer.DEMO_USER_ID).putString("access_token", StubServer.DEMO_TOKEN).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(HomeActivity.class.getName()));
        return Robolectric.buildActivity(HomeActivity.class, next[0]).setup().get();
    }

    /**
     * Robolectric runs no bound service by itself: binds FileDownloader's download service (a
     * process of its own on a device, so it doesn't take the app's message flow) the way Android
     * would. Each test that downloads calls it, and unbinds after (FileDownloader keeps its state).
     */
    public static void bindDownloadService() {
        if (FileDownloader.getImpl().isServiceConnected()) {
            try {
                FileDownloader.getImpl().unBindService();
            } catch (IllegalArgumentException e) {
                // bound by an earlier test's application
            }
        }
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.Intent bind = new android.content.Intent(app, FileDownloadService.SeparateProcessService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(),
                org.robolectric.Robolectric.buildService(FileDownloadService.SeparateProcessService.class, bind).create().get().onBind(bind));
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
    }

    /** Runs the main looper (its clock included) until the condition holds, for at most 30 s. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time; calls: " + (server == null ? "" : server.calls()));
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
