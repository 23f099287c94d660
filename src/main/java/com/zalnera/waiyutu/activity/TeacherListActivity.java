/*
 * Shows a paged list of teachers fetched from the "teacher_list" endpoint, with a header row above
 * the list and a loading footer below it. onCreate wires up the list and fetches page 1.
 * loadTeachers posts the user id, token and page number; on a successful reply it replaces (page
 * 1) or extends the shared teachers list and records loadedPage and hasMore. updateFooter sizes
 * the footer from hasMore, and the inner adapter renders each Teacher from that same list. Tapping
 * a row's action button opens payment for that teacher, and tapping an avatar opens the full
 * photo.
 */
package com.zalnera.waiyutu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalnera.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalnera.waiyutu.R;
import cn.zalnera.JSONResult;
import cn.zalnera.OKHttpClientFactory;
import com.zalnera.waiyutu.model.Teacher;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.RequestCallback;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import helper.CommonHelper;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import text.span.builder.SpannableBuilder;

public class TeacherListActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageButton backButton;
    private Button rightButton;

    private PullToRefreshListView refreshListView;
    private ListView listView;
    private LinearLayout headerView;
    private TextView headerTitle;
    private LinearLayout footerView;
    private TeacherAdapter adapter;

    /**
     * Shared by the adapter and its avatar listener; each click builds a fresh Intent into it
     * before starting the next screen.
     */
    private Intent intent;

    private RequestBody requestBody;
    private Request request;
    /**
     * Paging state: currentPage is the page last requested, loadedPage the last page that returned
     * at least one teacher, hasMore whether the last reply was a full page, and loading whether a
     * request is in flight.
     */
    private int currentPage = 1;
    int loadedPage = 0;
    boolean hasMore = false;
    boolean loading;

    /**
     * Backing data for the adapter; it is cleared only when page 1 succeeds, and every other
     * successful reply is appended to it.
     */
    private List<Teacher> teachers = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_list);

        backButton = (ImageButton) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        rightButton = (Button) findViewById(R.id.ok_btn);
        rightButton.setVisibility(View.GONE);


        refreshListView = (PullToRefreshListView) findViewById(R.id.tea_list);
        // Header and footer are added to the inner ListView, not to the pull-to-refresh wrapper.
        listView = refreshListView.getRefreshableView();

        headerView = (LinearLayout) LayoutInflater.from(TeacherListActivity.this).inflate(R.layout.header_teacher_list, listView, false);
        headerTitle = (TextView) headerView.findViewById(R.id.title);
        headerTitle.getPaint().setFakeBoldText(true);
        TextView name = (TextView) headerView.findViewById(R.id.name);
        LinearLayout price = (LinearLayout) headerView.findViewById(R.id.price);
        TextView time = (TextView) headerView.findViewById(R.id.time);
        LinearLayout start = (LinearLayout) headerView.findViewById(R.id.start);
        TextView end = (TextView) headerView.findViewById(R.id.end);

        footerView = (LinearLayout) getLayoutInflater().inflate(R.layout.footer_listview, listView, false);

        adapter = new TeacherAdapter(this);

        // Header and footer are added before setAdapter, which older Android versions require for
        // header views.
        listView.addHeaderView(headerView);
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);

        // The scroll listener receives this activity itself, giving it access to loadTeachers and
        // the package-visible paging fields.
        listView.setOnScrollListener(new TeacherListScrollListener(this));

        loadTeachers(1);
    }

    /**
     * Loads one page asynchronously. Passing 1 resets loadedPage to 0 so a reload starts over, but
     * the list is only cleared once page 1 actually succeeds, so a failed reload keeps the old
     * rows.
     */
    final void loadTeachers(final int page) {
        loading = true;
        currentPage = page;

        if (page == 1) {
            loadedPage = 0;
        }

        FormBody.Builder fbb = new FormBody.Builder();
        fbb.add("user_id", AppConfig2.userId);
        fbb.add("access_token", AppConfig2.userToken);
        fbb.add("page", "" + currentPage);

        requestBody = fbb.build();
        Request.Builder rb = new Request.Builder();
        request = CommonHelper.buildRequest(rb, requestBody, "teacher_list");

        // enqueue returns at once; every result arrives through the callback below.
        final Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
        CallbackWrapper callback = new CallbackWrapper<>(new RequestCallback<String>() {
            @Override
            public void onReqFailed(String err) {
                // A failure only clears loading; teachers, hasMore and the footer keep their
                // previous state.
                loading = false;
            }

            @Override
            public void onReqSuccess(String result) {
                // An empty body is skipped entirely, so loading stays true in that case.
                if (!AppUtils.isEmpty(result)) {
                    loading = false;
                    try {
                        // TeacherListType supplies the full generic type, so Gson types the nested
                        // List<Teacher> in data.
                        Type type = new TeacherListType().getType();
                        final JSONResult<List<Teacher>> jsonResult = new Gson().fromJson(result, type);

                        // A non-zero code leaves the list and hasMore untouched, but the footer
                        // and adapter are still refreshed below.
                        if (jsonResult != null && jsonResult.code == 0) {

                            if (page == 1) {
                                teachers.clear();
                            }

                            if (jsonResult.data != null) {
                                teachers.addAll(jsonResult.data);
                                // Example: page 3 returning an empty list keeps loadedPage at 2
                                // and sets hasMore false. Page 3 returning 20 teachers sets
                                // loadedPage to 3 and hasMore true, while 7 teachers set hasMore
                                // false.
                                if (jsonResult.data.size() > 0) {
                                    loadedPage = currentPage;
                                }

                                // a full page of 20 means more may follow
                                hasMore = jsonResult.data.size() >= 20;
                            } else {
                                hasMore = false;
                            }
                        }
                    } catch (JsonParseException e) {
                        // A malformed body is only logged; the footer and list are still refreshed
                        // with the unchanged data.
                        e.printStackTrace();
                    }

                    updateFooter(TeacherListActivity.this, hasMore);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        call.enqueue(callback);
    }

    /**
     * Static and given the activity explicitly. It edits footerView's layout params, using 55dp
     * and VISIBLE when more pages may follow, or GONE and 1dp otherwise.
     */
    static void updateFooter(TeacherListActivity activity, boolean hasMore) {
        ViewGroup.LayoutParams params = activity.footerView.getLayoutParams();
        if (hasMore) {
            params.height = AppUtils.dpToPx(activity, 55.0F);
            activity.footerView.setVisibility(View.VISIBLE);
        } else {
            activity.footerView.setVisibility(View.GONE);
            params.height = AppUtils.dpToPx(activity, 1.0F);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
        }
    }

    /**
     * Adapter over the activity's teachers list. It is also the click listener for every enabled
     * action button, which finds its teacher through the button's tag.
     */
    private class TeacherAdapter extends BaseAdapter implements View.OnClickListener {

        private LayoutInflater inflater;
        private Context context;

        /**
         * These three are overwritten on each getView call and hold only the row currently being
         * bound.
         */
        private Teacher currentTeacher;
        private SpannableBuilder descriptionText;
        private AvatarClickListener avatarClickListener;

        public TeacherAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The count covers teachers only; the ListView adds the header and footer around it.
            return teachers == null ? 0 : teachers.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // Rows are recycled: a layout is inflated only when no old view is offered, and the
            // ViewHolder kept in its tag avoids repeated view lookups.
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.listitem_teacher, viewGroup, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            currentTeacher = teachers.get(position);
            // The avatar's tag remembers the URL it last showed, so rebinding a recycled row to
            // the same URL skips reloading. The small avatar is preferred, then the large one.
            // With neither, any pending load is cancelled and the image and tag are cleared, so a
            // recycled row does not show the previous teacher's picture.
            if (!AppUtils.isEmpty(currentTeacher.tavatar)) {
                if (holder.avatar.getTag() == null || !holder.avatar.getTag().equals(currentTeacher.tavatar)) {
                    ImageLoader.getInstance().displayImage(currentTeacher.tavatar, holder.avatar);
                    holder.avatar.setTag(currentTeacher.tavatar);
                }
            } else {
                if (!AppUtils.isEmpty(currentTeacher.tavatar_large)) {
                    if (holder.avatar.getTag() == null || !holder.avatar.getTag().equals(currentTeacher.tavatar_large)) {
                        ImageLoader.getInstance().displayImage(currentTeacher.tavatar_large, holder.avatar);
                        holder.avatar.setTag(currentTeacher.tavatar_large);
                    }
                } else {
                    ImageLoader.getInstance().cancelDisplayTask(holder.avatar);
                    holder.avatar.setImageDrawable(null);
                    holder.avatar.setTag(null);
                }
            }

            // A new listener on each bind ties the avatar click to this row's teacher.
            avatarClickListener = new AvatarClickListener(currentTeacher);
            holder.avatar.setOnClickListener(avatarClickListener);

            holder.nicknameView.setText(currentTeacher.nickname);
            holder.nicknameView.getPaint().setFakeBoldText(true);

            holder.priceView.setText(Html.fromHtml("&yen") + currentTeacher.service_price + "/年");

            // The two-line description, job then profile, each at 13sp in its own colour, is shown
            // only when job, profile and service_tags are all non-empty.
            if (!AppUtils.isEmpty(currentTeacher.job) && !AppUtils.isEmpty(currentTeacher.profile) && !AppUtils.isEmpty(currentTeacher.service_tags)) {
                holder.tagsView.setVisibility(View.VISIBLE);
                descriptionText = new SpannableBuilder();
                descriptionText.appendWithSpans(currentTeacher.job, new ForegroundColorSpan(ContextCompat.getColor(context, R.color.red_common)), new AbsoluteSizeSpan(AppUtils.spToPx(context, 13.0F)));
                descriptionText.append("\n");
                descriptionText.appendWithSpans(currentTeacher.profile, new ForegroundColorSpan(ContextCompat.getColor(context, R.color.font_black)), new AbsoluteSizeSpan(AppUtils.spToPx(context, 13.0F)));
                holder.tagsView.setText(descriptionText);
            } else {
                holder.tagsView.setVisibility(View.GONE);
            }

            // A non-empty end_date switches the button to the renew text and fills the date line
            // through the x_date_overdue format.
            if (!AppUtils.isEmpty(currentTeacher.end_date)) {
                holder.actionButton.setText(R.string.renew);
                holder.dateView.setVisibility(View.VISIBLE);
                holder.dateView.setText(String.format(getString(R.string.x_date_overdue), currentTeacher.end_date));
            } else {
                holder.actionButton.setText(R.string.to_appoint);
                holder.dateView.setVisibility(View.GONE);
            }

            // a teacher cannot book themselves
            if (currentTeacher.user_id.equals(AppConfig2.userId)) {
                // Both branches set the listener and the alpha, since a recycled row may still
                // carry the other state from its previous teacher.
                holder.actionButton.setOnClickListener(null);
                holder.actionButton.setAlpha(0.5f);
            } else {
                holder.actionButton.setOnClickListener(this);
                holder.actionButton.setAlpha(1f);
            }

            // onClick reads the teacher back from this tag.
            holder.actionButton.setTag(currentTeacher);

            return convertView;
        }

        /**
         * Reached only from enabled action buttons. It opens PayActivity at step 6 with pay_type
         * "teacher" and the row's Teacher as "data".
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.action_btn:
                    Teacher tea = (Teacher) v.getTag();
                    intent = new Intent(context, PayActivity.class);
                    intent.putExtra("pay_step", 6);
                    intent.putExtra("pay_type", "teacher");
                    intent.putExtra("data", tea);
                    startActivity(intent);
                    break;
            }
        }

        /**
         * Caches a row's child views; one instance lives in each row's tag for as long as that row
         * is recycled.
         */
        protected class ViewHolder {

            private RoundedImageView avatar;
            private TextView nicknameView;
            private TextView tagsView;
            private TextView actionButton;
            private TextView dateView;
            private TextView priceView;

            public ViewHolder(View view) {
                avatar = (RoundedImageView) view.findViewById(R.id.avatar);
                nicknameView = (TextView) view.findViewById(R.id.text_nickname);
                TextView descriptionView = (TextView) view.findViewById(R.id.text_description);
                tagsView = (TextView) view.findViewById(R.id.text_tags);
                actionButton = (TextView) view.findViewById(R.id.action_btn);
                dateView = (TextView) view.findViewById(R.id.text_date);
                priceView = (TextView) view.findViewById(R.id.tv_price);
            }
        }

        /**
         * Opens the teacher's photo in OriginalPhotoActivity with type 2, preferring the large
         * avatar over the small one.
         */
        class AvatarClickListener implements View.OnClickListener {

            String photoUrl;
            Teacher teacher;

            public AvatarClickListener(Teacher t) {
                this.teacher = t;
            }

            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.avatar:
                        if (!AppUtils.isEmpty(teacher.tavatar_large)) {
                            photoUrl = teacher.tavatar_large;
                        } else if (!AppUtils.isEmpty(teacher.tavatar)) {
                            photoUrl = teacher.tavatar;
                        }
                        // Each bind makes a new listener, so photoUrl starts null; when both URLs
                        // are empty, nothing opens.
                        if (!AppUtils.isEmpty(photoUrl)) {
                            intent = new Intent(context, OriginalPhotoActivity.class);
                            intent.putExtra("type", 2);
                            intent.putExtra("url", photoUrl);
                            startActivity(intent);
                        }
                        break;
                }
            }
        }
    }
}
