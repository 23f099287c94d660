/* Stand-in for vivo's push SDK (see PushClient): the answer to a token query. */
package com.vivo.push.listener;

public interface IPushQueryActionListener {
    void onSuccess(String regId);

    void onFail(Integer errorCode);
}
