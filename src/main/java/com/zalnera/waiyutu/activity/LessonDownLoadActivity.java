/*
 * Lets the user pick lessons from CourseDetailActivity.lessonList and download their audio into a
 * per-user folder. The adapter gives checkedStates one false entry per lesson. Row and checkbox
 * taps toggle an entry and call updateDownloadButton, which makes the top-bar download button
 * green and clickable only while some entry is true. Tapping that button builds one FileDownloader
 * task per checked lesson, keeps the tasks in pendingTasks and starts them in parallel through a
 * queue set. getView recomputes each row from whether the file exists on disk, the lesson's
 * progress fields and pendingTasks, so onClick and getView must build the audio path the same way.
 */
package com.zalnera.waiyutu.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import com.binaryfork.spanny.Spanny;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.model.Lesson;
import com.zalnera.waiyutu.model.Sentence;
import com.zalnera.waiyutu.utils.CommonUtils;
import com.zalnera.waiyutu.utils.StudyDatabaseHelper;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LessonDownLoadActivity extends AppCompatActivity implements View.OnClickListener {
    LessonAdapter adapter;
    StudyDatabaseHelper audioLoader;
    StudyDatabaseHelper coverLoader;
    RequestBody fileRequest;
    Request fileCall;
    /**
     * Kept so onDestroy can pause the tasks started with it; stays null until the first download
     * tap.
     */
    private FileDownloadListener downloadListener;
    List<Sentence> sentences = new ArrayList<>();
    /**
     * Filled by getView on every bind, recycled views included, and emptied only in the adapter
     * constructor.
     */
    List<DonutProgress> progressViews = new ArrayList<>();
    /**
     * Null until the first download tap; getView checks for null before matching row URLs against
     * it.
     */
    List<BaseDownloadTask> pendingTasks;
    List<ImageView> statusIcons = new ArrayList<>();
    Sentence currentSentence;
    TextView downloadButton;
    Map<String, Object> params;
    private Button extraButton;
    private ImageButton backButton;
    private ListView listView;
    /**
     * Maps a lesson's index in lessonList to whether it is checked. onClick and
     * updateDownloadButton unbox get(i) for every i below size, so each key from 0 to size-1 must
     * be present.
     */
    private HashMap<Integer, Boolean> checkedStates = new HashMap<>();
    private Lesson currentLesson;
    private String downloadDir = "";
    int pendingCount = 0;
    /**
     * Handed to setResult when the back button closes the screen.
     */
    int resultCode = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_download);

        // Downloads go under filesDir, plus the user id and a slash when a user id is set, so each
        // user gets a separate folder; lesson audio is then placed in a course_id subfolder.
        downloadDir = AppConfig2.filesDir;
        if (!AppUtils.isEmpty(AppConfig2.userId)) {
            downloadDir += AppConfig2.userId + "/";
        }
        backButton = (ImageButton) findViewById(R.id.top_bar_back);
        backButton.setOnClickListener(this);
        extraButton = (Button) findViewById(R.id.top_bar_others);
        extraButton.setVisibility(View.GONE);
        downloadButton = (TextView) findViewById(R.id.top_bar_download);
        // The button starts grey; updateDownloadButton changes its look once checkboxes change.
        downloadButton.setBackgroundResource(R.drawable.bg_label_grey);
        downloadButton.setText(R.string.download);
        downloadButton.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) downloadButton.getLayoutParams();
        lp.width = AppUtils.dpToPx(this, 74);
        lp.height = AppUtils.dpToPx(this, 28);
        lp.setMargins(0, 0, AppUtils.dpToPx(this, 6), 0);
        downloadButton.setLayoutParams(lp);
        // The listener is set here even while the button is grey, so a tap with nothing checked
        // still runs the download branch, with an empty task list.
        downloadButton.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.download_listview);
        LinearLayout headerView = (LinearLayout) getLayoutInflater().inflate(R.layout.bookshelf_btn_list_header, listView, false);
        listView.addHeaderView(headerView);
        adapter = new LessonAdapter(this);
        listView.setAdapter(adapter);

        // Both helpers stay null when userDbName is empty.
        if (!AppUtils.isEmpty(AppConfig2.userDbName)) {
            // Both helpers open the same database name with different schemas, and each creates
            // its tables straight away.
            audioLoader = new StudyDatabaseHelper(this, AppConfig2.userDbName, null, 1, AppConfig2.lessonSchema());
            audioLoader.createTables();
            coverLoader = new StudyDatabaseHelper(this, AppConfig2.userDbName, null, 1, AppConfig2.sentenceSchema());
            coverLoader.createTables();
        }
    }

    @Override
    protected void onDestroy() {
        // Pausing by listener stops only the tasks started with this screen's latest listener;
        // null means no download was started.
        if (downloadListener != null) {
            FileDownloader.getImpl().pause(downloadListener);
        }
        if (audioLoader != null) {
            audioLoader.close();
        }
        if (coverLoader != null) {
            coverLoader.close();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_bar_back:
                // pauseAll stops every running FileDownloader task before the result is returned
                // and the screen closes.
                FileDownloader.getImpl().pauseAll();
                setResult(resultCode);
                finish();
                break;
            case R.id.top_bar_download:
                // 有网络
                if (AppUtils.isNetworkAvailable(this)) {
                    // A fresh listener is made on each tap and overwrites the field, so onDestroy
                    // pauses only the tasks from the latest tap.
                    downloadListener = new LessonDownloadListener(this);
                    // 为勾选的课文创建下载任务
                    pendingTasks = new ArrayList<>();
                    // Index i is both the lessonList position and the task tag, so a task's tag
                    // identifies its lesson row.
                    for (int i = 0; i < checkedStates.size(); i++) {
                        if (checkedStates.get(i)) {
                            currentLesson = CourseDetailActivity.lessonList.get(i);
                            // The file name is the last '/'-separated segment of the audio URL.
                            // For a URL ending in a/b/x.mp3 and course_id 12, the path is
                            // downloadDir + "12/x.mp3". getView builds the same path to decide
                            // whether a row is already downloaded.
                            String[] parts = currentLesson.audio.split("/");
                            String fileName = parts[parts.length - 1];
                            String audioFile = downloadDir + currentLesson.course_id + "/" + fileName;

                            BaseDownloadTask task = FileDownloader.getImpl().create(currentLesson.audio);
                            task.setTag(i);
                            task.setPath(audioFile);
                            pendingTasks.add(task);
                        }
                    }
                    // Rows are refreshed now that pendingTasks is filled, so checked rows show the
                    // queued icon before any progress arrives.
                    adapter.notifyDataSetChanged();

                    // Progress is reported at most 10 times per task and no more often than every
                    // 500 ms; downloadTogether runs the tasks in parallel rather than one after
                    // another.
                    FileDownloadQueueSet mQueueSet = new FileDownloadQueueSet(downloadListener);
                    mQueueSet.setCallbackProgressTimes(10);
                    mQueueSet.setCallbackProgressMinInterval(500);
                    mQueueSet.downloadTogether(pendingTasks);
                    mQueueSet.start();
                } else {
                    // With no network, only a message is shown; checks and tasks stay as they
                    // were.
                    AppUtils.showSneaker(this, getString(R.string.error_none_network), R.color.white_70);
                }
                break;
        }
    }

    /**
     * Static, but reads and changes the given activity's fields. It does nothing when
     * checkedStates is null or empty, so the button keeps its last look.
     */
    static void updateDownloadButton(LessonDownLoadActivity activity) {
        if (activity.checkedStates != null && activity.checkedStates.size() > 0) {
            // j ends as the first checked index or -1; only whether any entry is true affects the
            // button.
            int j = -1;
            for (int i = 0; i < activity.checkedStates.size(); i++) {
                if (activity.checkedStates.get(i)) {
                    j = i;
                    break;
                }
            }
            if (j > -1) {
                activity.downloadButton.setBackgroundResource(R.drawable.bg_button_green);
                activity.downloadButton.setOnClickListener(activity);
            } else {
                activity.downloadButton.setBackgroundResource(R.drawable.bg_label_grey);
                activity.downloadButton.setOnClickListener(null);
            }
        }
    }

    class LessonAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private LessonDownLoadActivity.LessonAdapter.CheckClickListener clickListener;

        /**
         * Built once in onCreate. It replaces checkedStates and clears the cached view lists, then
         * gives each lesson index an entry. Because the map is new, isChecked returns null for
         * each index, so every entry starts false.
         */
        public LessonAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            checkedStates = new HashMap<>();
            progressViews.clear();
            statusIcons.clear();
            if (CourseDetailActivity.lessonList != null) {
                for (int i = 0; i < CourseDetailActivity.lessonList.size(); i++) {
                    if (isChecked(i) == null) {
                        setChecked(i, false);
                    } else {
                        setChecked(i, isChecked(i));
                    }
                }
            }
        }

        /**
         * Returns null for an index with no entry, so callers that unbox the result need that
         * entry to exist.
         */
        public Boolean isChecked(int position) {
            return checkedStates.get(position);
        }

        public void setChecked(int position, boolean checked) {
            checkedStates.put(position, checked);
        }

        @Override
        public int getCount() {
            // Zero rows when lessonList is null.
            return CourseDetailActivity.lessonList == null ? 0 : CourseDetailActivity.lessonList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LessonDownLoadActivity.LessonAdapter.ViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_course, parent, false);
                viewHolder = new LessonDownLoadActivity.LessonAdapter.ViewHolder();
                viewHolder.container = (LinearLayout) convertView.findViewById(R.id.lesson_sentence_no);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.lesson_sentence_text);
                viewHolder.sizeView = (TextView) convertView.findViewById(R.id.course_meta_time);
                viewHolder.progressView = (DonutProgress) convertView.findViewById(R.id.lesson_list_dp);
                viewHolder.progressView.setStartingDegree(270);
                LinearLayout imgContainer = (LinearLayout) convertView.findViewById(R.id.course_lesson_item_imgs);
                viewHolder.coverLayout = (RelativeLayout) convertView.findViewById(R.id.bookshelf_cover_layout);
                viewHolder.checkBox = (RadioButton) convertView.findViewById(R.id.bookshelf_cover_checkbox);
                viewHolder.iconView = (ImageView) convertView.findViewById(R.id.course_meta_icon);
                viewHolder.actionLayout = (RelativeLayout) convertView.findViewById(R.id.course_lesson_item_action);
                viewHolder.statusView = (TextView) convertView.findViewById(R.id.course_lesson_status);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (LessonDownLoadActivity.LessonAdapter.ViewHolder) convertView.getTag();
            }

            // position indexes lessonList directly; the header row never reaches this adapter's
            // getView.
            Lesson lesson = CourseDetailActivity.lessonList.get(position);

            viewHolder.titleView.setText(lesson.title);

            viewHolder.coverLayout.setVisibility(View.GONE);
            // 点击构造
            clickListener = new LessonDownLoadActivity.LessonAdapter.CheckClickListener(viewHolder, position);

            // 缓存视图
            progressViews.add(viewHolder.progressView);
            statusIcons.add(viewHolder.iconView);

            // Rows without audio get no click listener and no icons; rows with audio branch on
            // whether the file already exists.
            if (!AppUtils.isEmpty(lesson.audio)) {
                String[] parts = lesson.audio.split("/");
                String fileName = parts[parts.length - 1];
                String audioFile = downloadDir + lesson.course_id + "/" + fileName;
                File file = new File(audioFile);
                // 音频已下载：显示完成图标，不可再勾选
                if (file.exists()) {
                    viewHolder.iconView.setVisibility(View.VISIBLE);
                    viewHolder.iconView.setImageResource(R.drawable.download_done);
                    viewHolder.progressView.setVisibility(View.GONE);
                    viewHolder.actionLayout.setVisibility(View.GONE);
                    viewHolder.titleView.setTextColor(ContextCompat.getColor(context, R.color.grey_17));
                    viewHolder.container.setOnClickListener(null);
                } else {
                    viewHolder.titleView.setTextColor(ContextCompat.getColor(context, R.color.green_28));
                    viewHolder.container.setOnClickListener(clickListener);
                    // A lesson in progress (progress strictly between 0 and maxprogress) shows the
                    // donut; 0 or a finished value falls through to the queue check.
                    if (lesson.progress > 0 && lesson.progress < lesson.maxprogress) {
                        viewHolder.iconView.setVisibility(View.GONE);
                        viewHolder.progressView.setVisibility(View.VISIBLE);
                        viewHolder.progressView.setProgress(lesson.progress);
                    } else {
                        // 判断是不是在等待列表
                        if (pendingTasks != null && pendingTasks.size() > 0) {
                            int n;
                            // n stops at the first task whose URL equals the lesson audio and
                            // reaches size when none does; a match shows the queued icon,
                            // otherwise the icon is cleared.
                            for (n = 0; n < pendingTasks.size(); n++) {
                                if (pendingTasks.get(n).getUrl().equals(lesson.audio)) break;
                            }
                            if (n < pendingTasks.size()) {
                                viewHolder.iconView.setVisibility(View.VISIBLE);
                                viewHolder.iconView.setImageResource(R.drawable.download_line);
                            } else {
                                viewHolder.iconView.setVisibility(View.GONE);
                                // setImageResource(0) clears the image, so a recycled row does not
                                // keep another lesson's icon.
                                viewHolder.iconView.setImageResource(0);
                            }
                        } else {
                            viewHolder.iconView.setVisibility(View.GONE);
                            viewHolder.iconView.setImageResource(0);
                        }
                        viewHolder.progressView.setVisibility(View.GONE);
                    }

                    viewHolder.actionLayout.setVisibility(View.VISIBLE);
                }
            } else {
                viewHolder.container.setOnClickListener(null);
                viewHolder.iconView.setVisibility(View.GONE);
                viewHolder.iconView.setImageResource(0);
                viewHolder.progressView.setVisibility(View.GONE);
            }
            viewHolder.statusView.setVisibility(View.GONE);

            // Unboxing needs an entry for this position, which the constructor adds for each
            // lessonList index present when the adapter was built.
            viewHolder.checkBox.setChecked(isChecked(position));
            viewHolder.checkBox.setOnClickListener(clickListener);

            // The meta line holds the formatted show time, the duration and the file size, each
            // grey at 10dp and separated by two spaces; empty fields are skipped.
            Spanny metaBuilder = new Spanny();
            if (!AppUtils.isEmpty(lesson.showtime)) {
                metaBuilder.append(
                        CommonUtils.formatUnixDate(lesson.showtime),
                        new ForegroundColorSpan(ContextCompat.getColor(context, R.color.grey_17)),
                        new AbsoluteSizeSpan(AppUtils.dpToPx(context, 10))
                );
            }
            if (!AppUtils.isEmpty(lesson.duration)) {
                metaBuilder.append(
                        "  时长:" + CommonUtils.formatMediaTime(CommonUtils.parseDuration(lesson.duration)),
                        new ForegroundColorSpan(ContextCompat.getColor(context, R.color.grey_17)),
                        new AbsoluteSizeSpan(AppUtils.dpToPx(context, 10))
                );
            }
            if (!AppUtils.isEmpty(lesson.size)) {
                metaBuilder.append(
                        "  " + AppUtils.formatFileSize(Long.parseLong(lesson.size)),
                        new ForegroundColorSpan(ContextCompat.getColor(context, R.color.grey_17)),
                        new AbsoluteSizeSpan(AppUtils.dpToPx(context, 10))
                );
            }
            viewHolder.sizeView.setText(metaBuilder);
            return convertView;
        }

        /**
         * Shared by the row container and its checkbox. A new instance is made on each bind, so
         * holder and position always match the row currently shown.
         */
        private class CheckClickListener implements View.OnClickListener {
            private LessonDownLoadActivity.LessonAdapter.ViewHolder holder;
            private int position;

            public CheckClickListener(LessonDownLoadActivity.LessonAdapter.ViewHolder holder, int position) {
                this.holder = holder;
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.lesson_sentence_no:
                    case R.id.bookshelf_cover_checkbox:
                        boolean checkedState = true;
                        // A missing entry counts as unchecked, so the first tap checks the lesson.
                        if (isChecked(position) != null && isChecked(position)) {
                            setChecked(position, false);
                            checkedState = false;
                        } else {
                            setChecked(position, true);
                        }
                        // The checkbox is set here rather than left to the click, because a
                        // RadioButton does not uncheck itself on a second tap.
                        holder.checkBox.setChecked(checkedState);
                        // 批量按钮状态
                        LessonDownLoadActivity.updateDownloadButton(LessonDownLoadActivity.this);
                        break;
                }
            }
        }

        class ViewHolder {
            private RelativeLayout coverLayout;
            private RadioButton checkBox;
            private TextView titleView;
            private TextView sizeView;
            private LinearLayout container;
            private ImageView iconView;
            private RelativeLayout actionLayout;
            private TextView statusView;
            private DonutProgress progressView;
        }
    }
}
