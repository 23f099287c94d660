package com.zalnera.waiyutu.model;

/**
 * A grammar point the user met in a lesson's sentence; flag "1" when it is in the favorites.
 */
public class UserGrammar {
    public String sentence_id;
    public String grammar_title;
    public String grammar_detail;
    public String content;
    public String course_name;
    public String lesson_title;
    public String flag;
}
