package com.zalnera.waiyutu.model;

/**
 * A row of the word book list: a date header (type 1, tit the date) or a word (type 0).
 */
public class WordItem {
    public int type;
    public String tit;
    public WordBook wordbook;
}
