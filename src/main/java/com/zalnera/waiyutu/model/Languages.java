package com.zalnera.waiyutu.model;

/**
 * A language the app teaches.
 */
public class Languages {
    public String lang_id;
    public String name;
}
