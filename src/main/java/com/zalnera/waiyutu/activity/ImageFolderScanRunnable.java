/*
 * Queries the external image store for BMP, GIF, JPEG and PNG files and adds each distinct parent
 * folder to activity.folders, using activity.folderPaths to detect repeats. It then sets
 * folderPaths to null and sends an empty message with what=1 to the activity's handler.
 */
package com.zalnera.waiyutu.activity;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

class ImageFolderScanRunnable implements Runnable {
    final SelectPhotoActivity activity;

    ImageFolderScanRunnable(SelectPhotoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Uri mImgUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = activity.getContentResolver();
        // No sort direction is given, so rows come in ascending DATE_MODIFIED order and each
        // folder is added when its earliest-modified image is met.
        Cursor cursor = contentResolver.query(mImgUri, null, MediaStore.Images.Media.MIME_TYPE + "=? or "
                        + MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=? or "
                        + MediaStore.Images.Media.MIME_TYPE + "=?",
                new String[]{"image/bmp", "image/gif", "image/jpeg", "image/png"}, MediaStore.Images.Media.DATE_MODIFIED);
        while (cursor.moveToNext()) {
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            File parentFile = new File(path).getParentFile();
            String dirPath = parentFile.getAbsolutePath();
            // Deduplication is by absolute path string, so ten images in one directory add that
            // folder once.
            if (!activity.folderPaths.contains(dirPath)) {
                activity.folders.add(parentFile);
                activity.folderPaths.add(dirPath);
            }
        }
        cursor.close();

        for (int i = 0; i < activity.folderPaths.size(); i++) {
            String dirPath = activity.folderPaths.get(i);
        }
        // folderPaths is null after this point, so any later scan must reassign it before calling
        // contains or add.
        activity.folderPaths = null;
        activity.handler.sendEmptyMessage(1);
    }
}
