package com.zalnera.waiyutu.model;

/**
 * A review state of the word book (its number and its name).
 */
public class WordType {
    public int type;
    public String type_name;
}
