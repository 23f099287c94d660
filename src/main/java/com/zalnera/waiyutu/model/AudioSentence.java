/*
 * Plain data holder for a sentence's text, start value and display flag.
 */
package com.zalnera.waiyutu.model;

public class AudioSentence {
    public String content;
    public long start;
    public boolean showOriginal;

    public AudioSentence() {
    }
}
