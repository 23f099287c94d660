package com.zalnera.waiyutu.model;

/**
 * A word of the user's word book.
 */
public class WordBook {
    public String text;
    public String lang;
    public String type;
    public String another;
    public String update_time;
}
