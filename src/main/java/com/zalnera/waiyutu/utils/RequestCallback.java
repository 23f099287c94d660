package com.zalnera.waiyutu.utils;

/**
 * Generic callback for the outcome of a request: one method reports success, the other failure,
 * and both receive a value of type T.
 */
public interface RequestCallback<T> {

    /**
     * 响应成功
     */
    void onReqSuccess(T result);

    /**
     * 响应失败
     */
    void onReqFailed(T errorMsg);
}
