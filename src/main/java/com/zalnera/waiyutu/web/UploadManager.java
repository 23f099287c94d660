/*
 * Process-wide holder for the album that upload handling works on. UploadController reads it when
 * it is created, so setAlbum must run before that; the instance is built lazily through the holder
 * class.
 */
package com.zalnera.waiyutu.web;

import com.zalnera.waiyutu.model.PlayAlbum;

public class UploadManager {

    private PlayAlbum album;

    private UploadManager() {
    }

    public static UploadManager getInstance() {
        return UploadManager.Holder.INSTANCE;
    }

    private static class Holder {
        static final UploadManager INSTANCE = new UploadManager();
    }

    public PlayAlbum getAlbum() {
        return album;
    }

    public void setAlbum(PlayAlbum album) {
        this.album = album;
    }
}
