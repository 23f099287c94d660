package com.zalnera.waiyutu.model;

/**
 * teacher_check's answer about the chat peer: is_teacher ("0"/"1"), and for the signed-in
 * user's service with that teacher its end date, the days left (negative once over) and price.
 */
public class TeacherService {
    public String is_teacher;
    public String end_date;
    public String end_days;
    public String service_price;
}
