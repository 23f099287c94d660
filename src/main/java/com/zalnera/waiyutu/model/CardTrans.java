/*
 * Holds content and edit time plus the author's profile fields, all as strings.
 */
package com.zalnera.waiyutu.model;

public class CardTrans {
    public String tr_id;
    public String content;
    public String uid;
    public String nickname;
    public String gender;
    public String avatar;
    public String is_vip;
    public String edit_time;
    public String isowner;
}
