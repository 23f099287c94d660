package com.zalnera.waiyutu.model;

/**
 * One token of a sentence while it is answered: its text, whether it is a sign (punctuation or a
 * word always shown), and what the learner typed for it and whether that is wrong.
 */
public class Words {
    public String content;
    public boolean is_sign;
    public boolean is_error;
    public String input_content;
}
