/* Stand-in for vivo's push SDK (see PushClient): the result of turning push on, 0 on success. */
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
