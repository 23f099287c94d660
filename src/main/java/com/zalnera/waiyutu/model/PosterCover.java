package com.zalnera.waiyutu.model;

/**
 * A picture a poster can be laid on (poster_cover_list): its id and the image's URL.
 */
public class PosterCover {
    public String pid;
    public String cover;
}
