package com.zalnera.waiyutu.model;

/**
 * A notification sent to the user.
 */
public class NotiData {
    public String nid;
    public String content;
    public String obj_id;
    public String obj_type;
    public String obj_title;
    public String obj_desc;
    public String timeline;
}
