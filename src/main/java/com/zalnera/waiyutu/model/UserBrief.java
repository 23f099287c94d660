package com.zalnera.waiyutu.model;

/**
 * user_brief: what the chat's profile popup shows of a user. gender is "M" or "F".
 */
public class UserBrief {
    public String nickname;
    public String avatar;
    public String gender;
    public String is_vip;
    public String gem_num;
    public String photo_num;
}
