/*
 * Starts push registration with the push SDK that matches the device manufacturer, and for two of
 * the vendors stores the returned registration id in AppConfig2.pushToken. A caller first gets the
 * shared instance through getPushTokenRecevier, which also records the Context that every later
 * call reads, and then calls requestToken. The Context is held in a static field, so each call to
 * getPushTokenRecevier replaces it for all users of the class.
 */
package com.zalnera.waiyutu.push;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import cn.zalnera.AppConfig2;

import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;
import com.huawei.hms.push.HmsMessaging;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.vivo.push.listener.IPushQueryActionListener;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public class PushTokenRecevier {
    /**
     * Lower-case names compared with Build.MANUFACTURER after it has been lower-cased, so "Xiaomi"
     * and "XIAOMI" both take the xiaomi branch.
     */
    private String manufacturer_huawei = "huawei";
    private String manufacturer_xiaomi = "xiaomi";
    private String manufacturer_oppo = "oppo";
    private String manufacturer_vivo = "vivo";

    /**
     * Shared by the singleton and by the vivo callback, which reaches it through getContext rather
     * than through a captured variable.
     */
    private static Context mContext;
    static Context getContext(){
        return mContext;
    }

    private static PushTokenRecevier mPushTokenRecevier;

    /**
     * Creates the instance on the first call only, but overwrites the stored Context on every
     * call, so the Context passed last is the one requestToken uses.
     */
    public static PushTokenRecevier getPushTokenRecevier(Context context){
        if (mPushTokenRecevier == null){
            mPushTokenRecevier = new PushTokenRecevier();
        }
        mContext = context;
        return mPushTokenRecevier;
    }

    /**
     * Returns true only when a running process has this process's pid and a name equal to the
     * package name, meaning the app's main process. Processes with another name, or an empty
     * process list, give false.
     */
    private boolean shouldInit() {
        ActivityManager am = ((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = mContext.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    public void requestToken(){
        // A manufacturer outside the four known names falls through every branch, and nothing is
        // registered.
        String manufacturer = android.os.Build.MANUFACTURER.toLowerCase();
        if(manufacturer.equals(manufacturer_huawei)){
            // For huawei only auto-init is switched on; no token is stored here.
            HmsMessaging.getInstance(mContext).setAutoInitEnabled(true);
        }else if(manufacturer.equals(manufacturer_xiaomi)){
            // Registers only from the main process, so other processes of the app do not register
            // a second time.
            if (shouldInit()) {
                MiPushClient.registerPush(mContext, AppConfig2.xiaomiAppId, AppConfig2.xiaomiAppKey);
            }
        }else if(manufacturer.equals(manufacturer_oppo)){
            HeytapPushManager.init(mContext, true);
            // 检测设备是否支持推送
            boolean isSupport = HeytapPushManager.isSupportPush(mContext);
            // Registration is attempted only when the SDK reports that the device supports push;
            // otherwise no callback is created.
            if(isSupport){
                ICallBackResultService cbk = new ICallBackResultService() {
                    @Override
                    public void onRegister(int responseCode, String registerID, String packageName0, String callBackResult) {
                        // A responseCode of 0 is taken as success, and only then does registerID
                        // replace AppConfig2.pushToken; the other callbacks ignore their results.
                        if(responseCode == 0){
                            AppConfig2.pushToken = registerID;
                        }
                    }

                    @Override
                    public void onUnRegister(int responseCode0, String packageName1, String callBackResult1) {
                    }

                    @Override
                    public void onGetPushStatus(int responseCode1, int status) {
                    }

                    @Override
                    public void onGetNotificationStatus(int responseCode2, int status1) {
                    }

                    @Override
                    public void onSetPushTime(int responseCode3, String status2) {
                    }

                    @Override
                    public void onError(int i, String s, String s1, String s2) {

                    }
                };
                // Registration is asynchronous; its outcome arrives in cbk.onRegister.
                HeytapPushManager.register(mContext, AppConfig2.accountAppSecret, AppConfig2.cloudAccessKey, cbk);
            }
        }else if(manufacturer.equals(manufacturer_vivo)){
            PushClient.getInstance(mContext).turnOnPush(new IPushActionListener() {
                @Override
                public void onStateChanged(int state) {
                    // A state of 0 is taken as push being switched on, and only then is the
                    // registration id queried. The query runs later in a callback, so it reads the
                    // static Context.
                    if (state == 0) {
                        PushClient.getInstance(PushTokenRecevier.getContext()).getRegId(new IPushQueryActionListener() {
                            @Override
                            public void onSuccess(String regId) {
                                // Replaces the stored token; a failed query (onFail) leaves it
                                // unchanged.
                                AppConfig2.pushToken = regId;
                            }

                            @Override
                            public void onFail(Integer errState) {

                            }
                        });
                    }
                }
            });
        }
    }
}
