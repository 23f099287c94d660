/*
 * Shows tag groups as a list, with each group's tags in a flow layout, lets the user pick one tag
 * and returns its name to the caller. onCreate posts the stored user_id and access_token as a form
 * to the card_album_tags request and enqueues it, with the reply handled through CallbackWrapper
 * by AlbumTagsReqCallback. In the adapter, the tag callbacks track the chosen cell in selectedRow
 * and selectedColumn, and SelectionListener copies the chosen name into selectedTags.
 * updateConfirmButton enables confirm only while that string has text, and confirm sends it back
 * as the "tags" extra with RESULT_OK.
 */
package com.zalnera.waiyutu.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.model.AlbumTags;
import com.zalnera.waiyutu.model.AlbumTagsItem;
import cn.zalnera.OKHttpClientFactory;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import helper.CommonHelper;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class AlbumTagsActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageButton backButton;
    private TextView titleView;
    private Button confirmButton;
    private ListView tagListView;
    private TextView hintView;
    AlbumTagsAdapter adapter;
    /**
     * getCount reads this list's size directly, so while it is empty the list shows no rows.
     */
    List<AlbumTags> albumTags = new ArrayList<>();
    /**
     * Name of the chosen tag: null until a pick, set by SelectionListener, cleared to an empty
     * string by unSelected, and returned as the "tags" extra.
     */
    private @Nullable
    String selectedTags;
    private RequestBody request;
    private Request call;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_tags);
        backButton =  findViewById(R.id.back_button);
        backButton.setOnClickListener(this);
        titleView =  findViewById(R.id.title_view);
        titleView.setText(R.string.album_artist);
        confirmButton =  findViewById(R.id.title_right);
        confirmButton.setText(R.string.ensure);
        hintView =  findViewById(R.id.hint_view);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_error);
        // setCompoundDrawables draws a drawable at its own bounds, so the 18dp bounds must be set
        // before that call or the icon gets no size.
        drawable.setBounds(0, 0, AppUtils.dpToPx(this, 18F), AppUtils.dpToPx(this, 18F));
        hintView.setCompoundDrawables(drawable, null, null, null);
        hintView.setCompoundDrawablePadding(AppUtils.dpToPx(this,  6F));
        // Runs before any tag is picked, so the confirm button starts with no listener and the
        // hint color.
        updateConfirmButton();
        tagListView =  findViewById(R.id.tag_list_view);
        adapter = new AlbumTagsAdapter(this);
        tagListView.setAdapter(adapter);

        // Enqueue returns at once, so onCreate finishes before any tag groups arrive.
        FormBody.Builder requestBuilder = new FormBody.Builder();
        requestBuilder.add("user_id", AppConfig2.userId);
        requestBuilder.add("access_token", AppConfig2.userToken);
        request = requestBuilder.build();
        Request.Builder callBuilder = new Request.Builder();
        call = CommonHelper.buildRequest(callBuilder, request, "card_album_tags");
        Call asyncCall = OKHttpClientFactory.getAsyncHttpClient().newCall(call);
        asyncCall.enqueue(new CallbackWrapper(new AlbumTagsReqCallback(this)));
    }

    /**
     * While selectedTags is empty, removing the listener makes taps on confirm do nothing and the
     * hint color shows that state. It has to run again after each selection change, which
     * onTagClick does.
     */
    private void updateConfirmButton() {
        if (AppUtils.isEmpty(selectedTags)) {
            confirmButton.setOnClickListener(null);
            confirmButton.setTextColor(ContextCompat.getColor(this, R.color.color_hint_text));
        } else {
            confirmButton.setOnClickListener(this);
            confirmButton.setTextColor(ContextCompat.getColor(this, R.color.color_app));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                // Finishing without setResult leaves the caller with RESULT_CANCELED and no tags.
                finish();
                break;
            case R.id.title_right:
                // The intent serves only as result data, and selectedTags has text here because
                // updateConfirmButton attaches this listener only in that case.
                Intent intent = new Intent(this, CreateAlbumActivity.class);
                intent.putExtra("tags", selectedTags);
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Builds one row per tag group and keeps every tag view in tagViews[group][index], so that
     * picking a tag in one group can restore the style of the tag selected in another.
     */
    class AlbumTagsAdapter extends BaseAdapter implements TagFlowLayout.OnTagClickListener {

        private Context context;
        private LayoutInflater inflater;
        /**
         * Indexed as [group position][tag index]. The outer length comes from getCount at
         * construction or in resetTagViews, so it must be resized after albumTags changes size,
         * before getView writes tagViews[position].
         */
        private TextView[][] tagViews;
        private AlbumTags album;
        private List<AlbumTagsItem> items;
        private AlbumTagsItem selectedItem;
        private TagAdapter tagAdapter;
        /**
         * Group and tag index of the current pick, with -1 meaning nothing has been picked yet.
         * Unselecting a tag does not reset them.
         */
        private int selectedRow = -1;
        private int selectedColumn = -1;
        private SelectionListener selectionListener;

        public AlbumTagsAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            // albumTags is still the empty list here, so this allocates a zero-length outer array.
            tagViews = new TextView[getCount()][];
        }

        /**
         * Reallocates the outer array for the current group count and drops every stored tag view.
         * The rows fill their slots again as getView binds them.
         */
        static void resetTagViews(AlbumTagsAdapter adapter) {
            adapter.tagViews = new TextView[adapter.getCount()][];
        }

        @Override
        public int getCount() {
            return albumTags == null ? 0 : albumTags.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_album_tags, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // album, items, selectedItem and tagAdapter are adapter fields that each bind
            // overwrites, so afterwards they refer to the last row bound.
            album = albumTags.get(position);
            viewHolder.titleView.setText(album.gname);
            viewHolder.titleView.getPaint().setFakeBoldText(true);

            items = album.tags;

            final ViewHolder holder = viewHolder;
            // This array is recreated on every bind, so a recycled row gets a fresh slot sized to
            // its group's tag count.
            tagViews[position] = new TextView[items.size()];
            // Only one tag may be selected across all groups at a time
            tagAdapter = new TagAdapter(items) {

                @Override
                public View getView(FlowLayout parent, int i, Object item) {
                    TextView view = (TextView) inflater.inflate(R.layout.item_album_tags_tag, holder.tagLayout, false);
                    selectedItem = (AlbumTagsItem) item;
                    view.setText(selectedItem.name);
                    // The group position stored as the view's tag is how onSelected and unSelected
                    // find the row of a tapped view.
                    view.setTag(position);
                    tagViews[position][i] = view;
                    return view;
                }

                @Override
                public void onSelected(int position, View view) {
                    Log.d("zhy", "onSelected " + position);
                    TextView tagView = (TextView) view;
                    int row = (int) tagView.getTag();
                    tagView.setBackgroundResource(R.drawable.tag_background_selected);
                    tagView.setTextColor(ContextCompat.getColor(context, R.color.color_accent_text));
                    if (selectedRow > -1 && selectedColumn > -1) {
                        if (selectedRow != row || (selectedRow == row && selectedColumn != position)) {
                            tagAdapter.unSelected(selectedColumn, tagViews[selectedRow][selectedColumn]);
                        }
                    }
                    selectedColumn = position;
                    selectedRow = row;
                }

                @Override
                public void unSelected(int position, View view) {
                    Log.d("zhy", "unSelected " + position);
                    selectedTags = "";
                    TextView tagView = (TextView) view;
                    int row = (int) tagView.getTag();
                    tagView.setBackgroundResource(R.drawable.tag_background);
                    tagView.setTextColor(ContextCompat.getColor(context, R.color.color_text));
                    if (selectedRow > -1 && selectedColumn > -1) {
                        if (selectedRow != row) {
                            tagAdapter.onSelected(position, tagViews[row][position]);
                        }
                    }
                }
            };
            viewHolder.tagLayout.setAdapter(tagAdapter);
            // The listener keeps this row's position so that an index from the selection set maps
            // back into the right group.
            selectionListener = new SelectionListener(position, viewHolder);
            viewHolder.tagLayout.setOnSelectListener(selectionListener);
            viewHolder.tagLayout.setSelected(true);
            viewHolder.tagLayout.setOnTagClickListener(this);

            return convertView;
        }

        @Override
        public boolean onTagClick(View view, int position, FlowLayout parent) {
            // The button state is taken from whatever selectedTags holds at the moment this runs.
            updateConfirmButton();
            return true;
        }

        protected class ViewHolder {
            private TextView titleView;
            private TagFlowLayout tagLayout;

            public ViewHolder(View itemView) {
                titleView = itemView.findViewById(R.id.tag_group_title);
                tagLayout = itemView.findViewById(R.id.tag_flow_layout);
            }
        }

        private class SelectionListener implements TagFlowLayout.OnSelectListener {

            private int position;

            public SelectionListener(int position, ViewHolder viewHolder) {
                this.position = position;
            }

            @Override
            public void onSelected(Set<Integer> set) {
                // Only the first index the set yields is used, and an empty set leaves
                // selectedTags unchanged.
                for (Integer index : set) {
                    selectedTags = albumTags.get(position).tags.get(index).name;
                    break;
                }
            }
        }

    }
}
