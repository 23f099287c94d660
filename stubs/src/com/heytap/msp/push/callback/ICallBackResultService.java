/*
 * Stand-in for the HeyTap push SDK's result callback (see HeytapPushManager). The app implements
 * it in the forms of two SDK versions: the newer four-argument forms hand on to the older ones,
 * so either implementation hears what the service reports.
 */
package com.heytap.msp.push.callback;

public interface ICallBackResultService {
    default void onRegister(int responseCode, String registerID, String packageName, String miniPackageName) {
        onRegister(responseCode, registerID);
    }

    default void onRegister(int responseCode, String registerID) {
    }

    default void onUnRegister(int responseCode, String packageName, String miniPackageName) {
        onUnRegister(responseCode);
    }

    default void onUnRegister(int responseCode) {
    }

    void onGetPushStatus(int responseCode, int status);

    void onGetNotificationStatus(int responseCode, int status);

    void onSetPushTime(int responseCode, String pushTime);

    default void onError(int errorCode, String message, String packageName, String miniPackageName) {
    }
}
