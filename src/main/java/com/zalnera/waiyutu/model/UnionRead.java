package com.zalnera.waiyutu.model;

/**
 * A text to read aloud for the carrot union (union_read): its id and content in one language.
 */
public class UnionRead {
    public String rid;
    public String lang;
    public String content;
}
