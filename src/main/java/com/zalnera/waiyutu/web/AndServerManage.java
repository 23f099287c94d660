/*
 * Connects ImportAudioDescActivity to the web server that CoreService runs. The activity creates
 * an instance, calls register, then startServer with the album to serve, and later stopServer and
 * unRegister. The service reports back through the static onServerStart, onServerError and
 * onServerStop methods. These broadcast an intent carrying ACTION, which onReceive turns into UI
 * updates. The album is handed on through the static playAlbum field, which all instances share.
 */
package com.zalnera.waiyutu.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import com.zalnera.waiyutu.activity.ImportAudioDescActivity;
import com.zalnera.waiyutu.model.PlayAlbum;

/**
 * 服务状态广播接收器
 */
public class AndServerManage extends BroadcastReceiver {

    private static final String ACTION = "com.zalnera.waiyutu.receiver";
    private static final String CMD_KEY = "CMD_KEY";
    private static final String MESSAGE_KEY = "MESSAGE_KEY";
    /**
     * Command codes carried in CMD_KEY; onReceive ignores any other value, including the default 0
     * when the extra is missing.
     */
    private static final int CMD_VALUE_START = 1;
    private static final int CMD_VALUE_ERROR = 2;
    private static final int CMD_VALUE_STOP = 4;

    private ImportAudioDescActivity mActivity;
    private Intent mService;
    /**
     * Static handoff of the album given to startServer, readable without an instance.
     */
    public static PlayAlbum playAlbum;

    public AndServerManage(ImportAudioDescActivity activity) {
        this.mActivity = activity;
        this.mService = new Intent(activity, CoreService.class);
    }

    public static void onServerError(Context context, String error) {
        sendBroadcast(context, CMD_VALUE_ERROR, error);
    }

    public static void onServerStart(Context context, String ip) {
        sendBroadcast(context, CMD_VALUE_START, ip);
    }

    public static void onServerStop(Context context) {
        sendBroadcast(context, CMD_VALUE_STOP);
    }

    private static void sendBroadcast(Context context, int cmd) {
        sendBroadcast(context, cmd, null);
    }

    /**
     * MESSAGE_KEY carries the address on start, the error text on error, and null on stop.
     */
    private static void sendBroadcast(Context context, int cmd, String ip) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(CMD_KEY, cmd);
        intent.putExtra(MESSAGE_KEY, ip);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION.equals(action)) {
            int cmd = intent.getIntExtra(CMD_KEY, 0);
            switch (cmd) {
                case CMD_VALUE_START:
                    String ip = intent.getStringExtra(MESSAGE_KEY);
                    mActivity.showAddress(ip);
                    break;
                case CMD_VALUE_ERROR:
                    String error = intent.getStringExtra(MESSAGE_KEY);
                    // An error shows its message as a short toast and then puts the activity into
                    // its stopped state.
                    Toast.makeText(mActivity, error, Toast.LENGTH_SHORT).show();
                    mActivity.showServerStopped();
                    break;
                case CMD_VALUE_STOP:
                    mActivity.showServerStopped();
                    break;
            }
        }
    }

    public void register() {
        IntentFilter filter = new IntentFilter(ACTION);
        mActivity.registerReceiver(this, filter);
    }

    public void startServer(PlayAlbum playAlbum) {
        AndServerManage.playAlbum = playAlbum;
        // The album is stored before startService is called, so it is already in place when the
        // service runs.
        mActivity.startService(mService);
    }

    public void stopServer() {
        mActivity.stopService(mService);
    }

    /**
     * Must follow register; Android throws IllegalArgumentException when a receiver that was never
     * registered is unregistered.
     */
    public void unRegister() {
        mActivity.unregisterReceiver(this);
    }
}
