package com.zalnera.waiyutu.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A local broadcast receiver that hands each intent to its listener.
 */
public class WytBroadcastReceiver extends BroadcastReceiver {

    public interface OnReceiveListener {
        void onBroadcast(Context context, Intent intent);
    }

    /** The listener in the form some screens implement it. */
    public interface OnWytBroadcastReceiveListener extends OnReceiveListener {
        void onWytBroadcastReceive(Context context, Intent intent);

        @Override
        default void onBroadcast(Context context, Intent intent) {
            onWytBroadcastReceive(context, intent);
        }
    }

    /** The listener in the form that only takes the intent. */
    public interface IntentCallback extends OnReceiveListener {
        void onIntentReceived(Intent intent);

        @Override
        default void onBroadcast(Context context, Intent intent) {
            onIntentReceived(intent);
        }
    }

    private final OnReceiveListener listener;

    public WytBroadcastReceiver(OnReceiveListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onBroadcast(context, intent);
    }
}
