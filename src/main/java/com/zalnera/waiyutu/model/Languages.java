package com.zalnera.waiyutu.model;

/**
 * A language the app teaches.
 */
public class Languages {
    public String lang_id;
    public String name;
    /** How the language's text is aligned ("left", or "right" for right-to-left scripts). */
    public String align;
}
