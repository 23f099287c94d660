/*
 * Lists the user's teachers so that a sentence and its recording can be sent to one of them.
 * onCreate reads the course data and recording extras, shows the sentence, and posts
 * user_teacher_list. TeacherListCallback parses the reply into teachers and refreshes
 * TeacherAdapter. Row taps go to SendToTeacherItemClickListener, which is given this activity. The
 * teachers list and the data, recording, duration, sentence and selected-teacher fields are
 * package-visible.
 */
package com.zalnera.waiyutu.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.model.CourseDetails;
import com.zalnera.waiyutu.model.UserTeacher;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.RequestCallback;

import java.util.ArrayList;
import java.util.List;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.JSONResult;
import cn.zalnera.OKHttpClientFactory;
import okhttp3.FormBody;
import okhttp3.Request;

/**
 * 发送给老师: the teachers the user has taken service from (user_teacher_list). Choosing one sends
 * the sentence and its recording (the extras CourseDetailLongClickListener puts) into the chat
 * with that teacher, or offers a renewal when the service has run out.
 */
public class SendToTeacherActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Shared by the adapter and the item click listener. List positions index into it.
     */
    final List<UserTeacher> teachers = new ArrayList<>();
    UserTeacher selectedTeacher;
    /**
     * Each field is null when the opener did not put that extra.
     */
    String recordAudio, duration, sentenceContent;
    CourseDetails data;
    private TeacherAdapter adapter;
    private TextView emptyView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_to_teacher);
        data = getIntent().getParcelableExtra("data");
        recordAudio = getIntent().getStringExtra("record_audio");
        duration = getIntent().getStringExtra("duration");
        sentenceContent = getIntent().getStringExtra("sentence_content");

        findViewById(R.id.send_teacher_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.send_teacher_sentence)).setText(sentenceContent);
        emptyView = findViewById(R.id.send_teacher_empty);
        ListView listView = findViewById(R.id.send_teacher_list);
        adapter = new TeacherAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new SendToTeacherItemClickListener(this));

        FormBody body = new FormBody.Builder()
                .add("user_id", AppConfig2.userId)
                .add("access_token", AppConfig2.userToken)
                .build();
        Request request = new Request.Builder().url(ApiUrls.apiUrl("user_teacher_list")).post(body).build();
        // The raw CallbackWrapper hands the response to TeacherListCallback as an Object, which
        // onReqSuccess casts to String.
        OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(new CallbackWrapper(new TeacherListCallback()));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.send_teacher_back) {
            finish();
        }
    }

    /** Fills the list from the reply; with no teacher the screen says so. */
    class TeacherListCallback implements RequestCallback {
        @Override
        public void onReqSuccess(Object response) {
            String result = (String) response;
            // An empty body returns early and leaves the empty view as it was.
            if (AppUtils.isEmpty(result)) {
                return;
            }
            try {
                // The type token gives Gson the full generic type JSONResult<List<UserTeacher>>,
                // which a plain class literal cannot carry.
                JSONResult<List<UserTeacher>> res = new Gson().fromJson(result, new SendToTeacherUserTeacherListTypeToken(this).getType());
                // Only code 0 with data replaces the list. Any other reply keeps what was shown
                // before.
                if (res != null && res.code == 0 && res.data != null) {
                    teachers.clear();
                    teachers.addAll(res.data);
                    adapter.notifyDataSetChanged();
                }
            } catch (JsonParseException e) {
                // A malformed body is only logged, and the code still reaches the empty check
                // below.
                e.printStackTrace();
            }
            // Based on the whole list, so an earlier list that was kept hides the notice.
            emptyView.setVisibility(teachers.isEmpty() ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onReqFailed(Object response) {
            // A failed request shows the notice but keeps any teachers already listed.
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private class TeacherAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return teachers.size();
        }

        @Override
        public Object getItem(int position) {
            return teachers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(SendToTeacherActivity.this).inflate(R.layout.item_send_teacher, parent, false);
            }
            UserTeacher teacher = teachers.get(position);
            ((TextView) convertView.findViewById(R.id.send_teacher_name)).setText(teacher.nickname);
            // Active only if valid is non-empty and parses to a number above 0. For example, "3"
            // shows the valid text with 3, while "0" or an empty value shows the renew text.
            boolean valid = !AppUtils.isEmpty(teacher.valid) && Integer.parseInt(teacher.valid) > 0;
            ((TextView) convertView.findViewById(R.id.send_teacher_valid)).setText(valid
                    ? getString(R.string.send_teacher_valid, teacher.valid) : getString(R.string.send_teacher_renew));
            return convertView;
        }
    }
}
