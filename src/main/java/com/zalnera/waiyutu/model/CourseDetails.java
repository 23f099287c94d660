package com.zalnera.waiyutu.model;

/**
 * A course as the server lists it and the Course table keeps it.
 */
public class CourseDetails {
    public String course_id;
    public String category_id;
    public String lang;
    public String level;
    public String name;
    public String name_alias;
    public String cover;
    public String cname;
    public String start_time;
    public String sort;
    public String total;
    public String nickname;
    public String remark;
    public String paid;
    public String editor;
}
