package com.zalnera.waiyutu.model;

/**
 * One page of OriginalPhotoActivity: the image address and whether the viewer may delete it and
 * set it as the avatar (flag 1) or not (flag 0).
 */
public class OriginalPhoto {
    public String url = "";
    public int flag;
}
