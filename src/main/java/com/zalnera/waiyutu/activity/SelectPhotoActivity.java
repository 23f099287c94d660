/*
 * Lets the user pick images from a grid, up to the "num" extra, which defaults to 9. onCreate
 * starts ImageFolderScanRunnable on a separate thread, and that scan fills folders. Message 1 to
 * the handler then calls showImages on the main thread, which lists every image file in those
 * folders, newest first. Taps toggle a path in picked, and both the check marks and the done
 * button's count read that list. Done replaces AppConfig2.pendingUploads with picked and closes;
 * back closes without touching it.
 */
package com.zalnera.waiyutu.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalnera.waiyutu.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;

/**
 * Picks images from the device's photo folders. The "num" extra caps how many may be picked; the
 * picked paths are left in AppConfig2.pendingUploads for the screen that opened this one (type 1
 * chat, type 2 the user's photo album), which uploads them when it resumes.
 */
public class SelectPhotoActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /** Folders that hold images, in the order the scan met them (ImageFolderScanRunnable). */
    List<File> folders = new ArrayList<>();
    /** Their paths, kept only while scanning to tell folders apart. */
    List<String> folderPaths = new ArrayList<>();
    /** Message 1: the scan is done. */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        // The handler is bound to the main looper, so a message sent from the scan thread runs
        // showImages on the UI thread.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                showImages();
            }
        }
    };

    /**
     * Absolute paths shown in the grid. Grid positions index into this list.
     */
    private final List<String> images = new ArrayList<>();
    /**
     * Paths in the order they were picked. That order is carried into pendingUploads.
     */
    private final List<String> picked = new ArrayList<>();
    private int maxNum;
    private Button doneButton;
    private PhotoGridAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_photo);
        maxNum = getIntent().getIntExtra("num", 9);

        ImageButton backButton = findViewById(R.id.select_photo_back);
        backButton.setOnClickListener(this);
        doneButton = findViewById(R.id.select_photo_done);
        doneButton.setOnClickListener(this);
        GridView gridView = findViewById(R.id.select_photo_grid);
        adapter = new PhotoGridAdapter(this);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        // Runs once before any pick, so the button starts disabled and shows a count of 0.
        updateDoneButton();

        // Nothing is shown until the scan sends message 1.
        new Thread(new ImageFolderScanRunnable(this)).start();
    }

    /** Lists the images of every folder found, newest first. */
    private void showImages() {
        // Cleared first, so a later scan result replaces the list rather than adding to it.
        images.clear();
        List<File> files = new ArrayList<>();
        for (File folder : folders) {
            // Only direct children whose lowercased name ends in .jpg, .jpeg, .png, .gif or .bmp
            // are kept. Locale.ROOT makes the lowercasing independent of the device locale.
            // listFiles returns null for a folder it cannot read, hence the check below.
            File[] inFolder = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).matches(".*\\.(jpe?g|png|gif|bmp)"));
            if (inFolder != null) {
                files.addAll(Arrays.asList(inFolder));
            }
        }
        // Sorted by modification time across all folders, largest first, so files from different
        // folders are interleaved.
        Collections.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File file : files) {
            images.add(file.getAbsolutePath());
        }
        adapter.notifyDataSetChanged();
    }

    private void updateDoneButton() {
        // The format takes the picked count and then maxNum, for example "2/9".
        doneButton.setText(getString(R.string.select_photo_done, picked.size(), maxNum));
        doneButton.setEnabled(!picked.isEmpty());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String path = images.get(position);
        // A second tap on a picked path removes it. A new path is added only below the cap, so at
        // 9 of 9 another new tap shows the limit notice and changes nothing.
        if (picked.contains(path)) {
            picked.remove(path);
        } else if (picked.size() < maxNum) {
            picked.add(path);
        } else {
            AppUtils.showSneaker(this, getString(R.string.select_photo_limit, maxNum), R.color.red_warn);
            return;
        }
        adapter.notifyDataSetChanged();
        updateDoneButton();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_photo_back:
                finish();
                break;
            case R.id.select_photo_done:
                // Cleared before copying, so picks from an earlier visit are not kept.
                AppConfig2.pendingUploads.clear();
                AppConfig2.pendingUploads.addAll(picked);
                finish();
                break;
        }
    }

    private class PhotoGridAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        PhotoGridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView : inflater.inflate(R.layout.layout_select_photo_item, parent, false);
            String path = images.get(position);
            ImageView imageView = view.findViewById(R.id.select_photo_image);
            // The image loader takes a URI, so the file path is prefixed with
            // AppConfig2.fileUriPrefix.
            ImageLoader.getInstance().displayImage(AppConfig2.fileUriPrefix + path, imageView);
            // The check mark follows picked, so notifyDataSetChanged after each toggle redraws it.
            view.findViewById(R.id.select_photo_check).setVisibility(picked.contains(path) ? View.VISIBLE : View.GONE);
            return view;
        }
    }
}
