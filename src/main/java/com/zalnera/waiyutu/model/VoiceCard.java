package com.zalnera.waiyutu.model;

/**
 * A voice card as card_seed hands it out and card_upload returns it: its id, text and where the
 * text comes from.
 */
public class VoiceCard {
    public String card_id;
    public String content;
    public String source;
}
