package com.zalnera.waiyutu.model;

import java.io.Serializable;

/**
 * A user's service with a teacher (uid), handed to PayActivity for a renewal.
 */
public class UserTeacher implements Serializable {
    private static final long serialVersionUID = 1L;

    public String uid;
    public String end_date;
    public String service_price;
}
