/*
 * Holds one chat contact's id, nickname, avatar, last message, time and unread count.
 */
package com.zalnera.waiyutu.model;

public class Contact {
    /** 用户ID */
    public String user_id;
    /** 用户昵称 */
    public String nickname;
    /** 用户头像URL */
    public String avatar;
    public String last_text;
    public String last_time;
    public String unread_count;
}
