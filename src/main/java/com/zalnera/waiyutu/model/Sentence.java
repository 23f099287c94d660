package com.zalnera.waiyutu.model;

/**
 * A sentence of a lesson as sentence_list returns it and the Sentence table keeps it: its text,
 * its span in the lesson audio (start and end, seconds as text), the words always shown
 * (visible_words) or kept whole (one_words), and the learner's state: finished "1", the words
 * answered wrong (error_indices, JSON), record_audio (the length of the learner's recording) and
 * whether the state is uploaded.
 */
public class Sentence {
    public String sentence_id;
    public String lesson_id;
    public String lang;
    public String content;
    public String trans_cn;
    public String start;
    public String end;
    public String finished;
    public String upload;
    public String visible_words;
    public String one_words;
    public String error_indices;
    public String record_audio;
    /** "1" when its recording is backed up on the server. */
    public String backed;
}
