package com.zalnera.waiyutu.model;

import java.util.List;

/**
 * A category of the course list (course_list) with the courses in it.
 */
public class Course {
    public String cname;
    /** "1" marks a new category, "2" a VIP one; "0" none. */
    public String ctype;
    public List<CourseDetails> courses;
}
