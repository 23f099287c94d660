/*
 * Shows the locally stored notifications in a pull-to-refresh list and reacts to taps on them.
 * onCreate opens the user database with the notification schema, and loadData fills the shared
 * notes list from it. The same list backs NotificationAdapter's rows and CourseCallback's lookups,
 * so its order must stay in step with the adapter. A tap writes isread to the table and to the
 * in-memory row before the list redraws. For a course notification it then posts a course request,
 * and ResponseHandler opens CourseDetailActivity only on a code-0 reply that carries data.
 */
package com.zalnera.waiyutu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zalnera.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.model.CourseDetails;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.CommonUtils;
import com.zalnera.waiyutu.utils.RequestCallback;
import com.zalnera.waiyutu.utils.StudyDatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.JSONResult;
import cn.zalnera.OKHttpClientFactory;
import okhttp3.FormBody;
import okhttp3.Request;

/**
 * 通知列表: the notifications kept in the local Notification table (filled at start from
 * notification_list and by the broadcast receiver), newest first. Pulling down reloads the
 * table; opening a notification marks it read, and one about a course (obj_type 1) opens it.
 */
public class NotificationActivity extends AppCompatActivity implements View.OnClickListener {

    PullToRefreshListView refreshListView;
    NotificationAdapter adapter;
    private StudyDatabaseHelper database;
    /**
     * Shared by the adapter (rows) and CourseCallback (lookups by index); it is replaced in place
     * so the adapter keeps the same list object.
     */
    private final List<Map<String, Object>> notes = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        ImageButton backButton = (ImageButton) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.title_text);
        title.setText(R.string.notification_title);
        findViewById(R.id.ok_btn).setVisibility(View.GONE);

        // createTables runs before loadData because the first query needs the Notification table
        // to exist.
        database = new StudyDatabaseHelper(this, AppConfig2.userDbName, null, 1, AppConfig2.notificationSchema());
        database.createTables();

        refreshListView = (PullToRefreshListView) findViewById(R.id.listview);
        refreshListView.setOnRefreshListener(new NotificationRefreshListener(this));
        ListView list = refreshListView.getRefreshableView();
        list.setEmptyView(findViewById(R.id.empty));
        adapter = new NotificationAdapter(this);
        list.setAdapter(adapter);
        // Rows are read through the adapter's ids, which equal indexes into notes.
        list.setOnItemClickListener(new CourseCallback());
        loadData();
    }

    /** Reads the notifications again, newest first. */
    void loadData() {
        notes.clear();
        // The empty map puts no condition on the query, so every row is read; "timeline" with 1
        // sets the sort.
        notes.addAll(database.queryOrdered(new HashMap<String, Object>(), null, null, "timeline", 1));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        database.close();
        super.onDestroy();
    }

    /** Opens a notification: marks it read and, for a course, loads the course and opens it. */
    class CourseCallback implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // id comes from getItemId, so it is the index into notes; position can also count
            // header rows the pull-to-refresh list puts above the items.
            Map<String, Object> note = notes.get((int) id);
            Map<String, Object> read = new HashMap<>();
            read.put("nid", note.get("nid"));
            read.put("isread", 1);
            // Only nid and isread are passed, with "nid" as the key column, so the other stored
            // fields are left alone.
            database.updateRow(read, "nid");
            // The in-memory row gets "1" while the table gets 1; getView compares through
            // String.valueOf, so both read as read.
            note.put("isread", "1");
            adapter.notifyDataSetChanged();
            // String.valueOf lets obj_type match whether it was stored as the number 1 or the text
            // "1"; a missing or empty obj_id sends no request.
            if ("1".equals(String.valueOf(note.get("obj_type"))) && !AppUtils.isEmpty((String) note.get("obj_id"))) {
                Request request = new Request.Builder().url(ApiUrls.apiUrl("course"))
                        .post(new FormBody.Builder().add("course_id", (String) note.get("obj_id")).build()).build();
                OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(new CallbackWrapper<>(new ResponseHandler()));
            }
        }

        class ResponseHandler implements RequestCallback<String> {
            @Override
            public void onReqSuccess(String result) {
                if (AppUtils.isEmpty(result)) {
                    return;
                }
                try {
                    // The token supplies the generic JSONResult<CourseDetails> type, which a plain
                    // class argument could not carry to Gson.
                    JSONResult<CourseDetails> course = new Gson().fromJson(result, new NotificationCourseTypeToken(this).getType());
                    if (course != null && course.code == 0 && course.data != null) {
                        Intent intent = new Intent(NotificationActivity.this, CourseDetailActivity.class);
                        intent.putExtra("course", course.data);
                        startActivity(intent);
                    }
                } catch (JsonParseException e) {
                    // A malformed reply is only logged, so the tap has no effect beyond marking
                    // the notification read.
                    e.printStackTrace();
                }
            }

            @Override
            public void onReqFailed(String errorMsg) {
            }
        }
    }

    class NotificationAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        NotificationAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return notes.size();
        }

        @Override
        public Object getItem(int position) {
            return notes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the position, so onItemClick's id indexes notes directly.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.notification_list_item, parent, false);
            }
            Map<String, Object> note = notes.get(position);
            TextView content = convertView.findViewById(R.id.tv_content);
            content.setText((String) note.get("content"));
            // Unread notifications are drawn bold; a missing isread becomes "null" and counts as
            // unread.
            content.getPaint().setFakeBoldText(!"1".equals(String.valueOf(note.get("isread"))));
            String title = (String) note.get("obj_title");
            TextView titleView = convertView.findViewById(R.id.title);
            titleView.setText(title);
            titleView.setVisibility(AppUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            // timeline holds seconds, and appending "000" turns it into milliseconds, e.g.
            // "1500000000" becomes "1500000000000". Anything that is not all digits, including
            // "null" for a missing value, shows no time.
            String timeline = String.valueOf(note.get("timeline"));
            ((TextView) convertView.findViewById(R.id.time)).setText(
                    timeline.matches("\\d+") ? CommonUtils.formatMessageTime(timeline + "000") : "");
            return convertView;
        }
    }
}
