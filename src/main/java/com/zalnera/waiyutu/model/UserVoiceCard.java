package com.zalnera.waiyutu.model;

/**
 * A voice card: its text, where the text comes from, the author's nickname and the recording.
 */
public class UserVoiceCard {
    public String content;
    public String source;
    public String nickname;
    public String audio;
}
