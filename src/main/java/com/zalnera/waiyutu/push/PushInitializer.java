/*
 * Picks a vendor push SDK by the lowercased Build.MANUFACTURER and starts it. Only "huawei",
 * "xiaomi", "oppo" and "vivo" trigger any call; other manufacturers do nothing. getInstance must
 * run before initPush, because it stores the static context that initPush and the later callbacks
 * read. The Huawei branch only enables auto-init, and the Xiaomi branch registers only from the
 * main process. The OPPO and vivo branches write the device token into AppConfig2.pushToken
 * asynchronously, from their callbacks.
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
import com.vivo.push.util.VivoPushException;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public class PushInitializer {

    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static PushInitializer instance;

    /**
     * Replaced on every getInstance call, so initPush and the callbacks use whichever context was
     * passed last.
     */
    private static Context appContext;

    public void initPush() {
        // Lowercasing lets "Xiaomi" or "XIAOMI" match the lowercase literals below.
        String deviceName = Build.MANUFACTURER.toLowerCase();
        if (deviceName.equals("huawei")) {
            HmsMessaging.getInstance(appContext).setAutoInitEnabled(true);
        } else if (deviceName.equals("xiaomi")) {
            // The Xiaomi registration runs only after the running app processes are scanned to
            // find the main one.
            ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
            boolean isMainProcess = false;
            String mainProcess = appContext.getPackageName();
            int myPid = android.os.Process.myPid();
            // Only a process whose pid is ours and whose name equals the package name counts as
            // main. Other processes of the app skip the registerPush call.
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid ==  myPid && mainProcess.equals(process.processName)) {
                    isMainProcess = true;
                    break;
                }
            }
            if (isMainProcess) {
                MiPushClient.registerPush(appContext, AppConfig2.xiaomiAppId, AppConfig2.xiaomiAppKey);// 初始化push推送服务
            }
        } else if (deviceName.equals("oppo")) {
            HeytapPushManager.init(appContext, true);
            if (HeytapPushManager.isSupportPush()) {
                ICallBackResultService callBackResultService = new ICallBackResultService() {
                    @Override
                    public void onRegister(int i, String s) {
                        if (i == 0) { // OPPO返回0表示成功，其它返回码表示失败
                            AppConfig2.pushToken = s; // 上传的DeviceToken
                        }
                    }
                    @Override
                    public void onUnRegister(int i) {
                    }
                    @Override
                    public void onGetPushStatus(int i, int i1) {
                    }
                    @Override
                    public void onGetNotificationStatus(int i, int i1) {
                    }
                    @Override
                    public void onSetPushTime(int i, String s) {
                    }
                };
                // The token reaches AppConfig2.pushToken only later, from onRegister with code
                // 0. Nothing is stored if registration fails.
                HeytapPushManager.register(appContext, AppConfig2.accountAppSecret, AppConfig2.cloudAccessKey, callBackResultService);
            }
        } else if (deviceName.equals("vivo")) {
            try {
                PushClient.getInstance(appContext).initialize();
                PushClient.getInstance(appContext).turnOnPush(new IPushActionListener() {
                    @Override
                    public void onStateChanged(int state) {
                        // Only state 0 reads the reg id into AppConfig2.pushToken. Any other
                        // state leaves the previous value untouched.
                        if (state == 0) {
                            // appContext is read when the callback fires, not when turnOnPush is
                            // called.
                            AppConfig2.pushToken = PushClient.getInstance(appContext).getRegId();
                        }
                    }
                });
            } catch (VivoPushException e) {
                // A VivoPushException from initialize or turnOnPush is only printed, and no token
                // is stored.
                e.printStackTrace();
            }
        }
    }

    /**
     * Always returns the shared instance, but overwrites the static context each time.
     */
    public static PushInitializer getInstance(Context context) {
        if (instance == null) {
            instance = new PushInitializer();
        }
        appContext = context;
        return instance;
    }

}
