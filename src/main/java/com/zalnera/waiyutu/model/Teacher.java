package com.zalnera.waiyutu.model;

import java.io.Serializable;

/**
 * One teacher of teacher_list; Serializable so it can travel in an Intent to PayActivity.
 */
public class Teacher implements Serializable {
    private static final long serialVersionUID = 1L;

    public String user_id;
    public String nickname;
    /** 头像（小、大） */
    public String tavatar;
    public String tavatar_large;
    /** 每年的服务价格 */
    public String service_price;
    public String job;
    public String profile;
    public String service_tags;
    /** 已购服务的截止日期，未购为空 */
    public String end_date;
}
