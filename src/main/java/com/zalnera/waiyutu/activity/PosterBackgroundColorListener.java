/*
 * When a poster cover image finishes loading, reads the colour of its bottom-right pixel and
 * paints the activity's backgroundView with that colour.
 */
package com.zalnera.waiyutu.activity;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

class PosterBackgroundColorListener extends SimpleImageLoadingListener {
    final PosterActivity.CoverAdapter owner;

    PosterBackgroundColorListener(PosterActivity.CoverAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        super.onLoadingComplete(imageUri, view, loadedImage);
        // width-1 and height-1 address the last valid pixel. getPixel returns an ARGB int, so the
        // pixel's alpha carries into the background too.
        int rgb = loadedImage.getPixel(loadedImage.getWidth() - 1, loadedImage.getHeight() - 1);
        owner.activity.backgroundView.setBackgroundColor(rgb);
    }
}
