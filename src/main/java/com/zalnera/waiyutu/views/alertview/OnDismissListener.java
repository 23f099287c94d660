/*
 * Declares a one-method callback, onDismiss, taking one untyped Object.
 */
package com.zalnera.waiyutu.views.alertview;

/**
 * 关闭回调事件
 */
public interface OnDismissListener {
    void onDismiss(Object o);
}
