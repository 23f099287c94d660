package com.zalnera.waiyutu;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalnera.stub.StubServer;

import java.util.function.BooleanSupplier;

/**
 * Runs the app against the stub server: starts the server, points the app at it, and lets the
 * main looper and the network threads run until a condition holds.
 */
public final class AppRun {
    private static StubServer server;

    private AppRun() {
    }

    /** Starts the stub server once per JVM and points ApiUrls and the WeChat sign-in at it. */
    public static StubServer server() {
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("waiyutu.api", server.baseUrl());
            System.setProperty("waiyutu.wechat.api", server.rootUrl());
        }
        return server;
    }

    /** Runs the main looper (its clock included) until the condition holds, for at most 10 s. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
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
