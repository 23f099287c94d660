/*
 * Declares a one-method callback taking an untyped Object and an int position.
 */
package com.zalnera.waiyutu.views.alertview;

/**
 * 项目点击回调事件
 */
public interface OnItemClickListener {
    void onItemClick(Object o,int position);
}
