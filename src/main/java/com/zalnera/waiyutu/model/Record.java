package com.zalnera.waiyutu.model;

/**
 * A learner's recording of a sentence kept on the server: its length (recorded) and the URL of
 * its audio file.
 */
public class Record {
    public String sentence_id;
    public String recorded;
    public String file;
}
