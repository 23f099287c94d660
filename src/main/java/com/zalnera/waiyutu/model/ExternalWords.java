package com.zalnera.waiyutu.model;

/**
 * An entry of a downloaded dictionary (its Word table): the word, its British and American
 * phonetics, the Chinese meaning and the time the entry last changed.
 */
public class ExternalWords {
    public String word;
    public String ps;
    public String ps_kk;
    public String ex_cn;
    public String last_time;
}
