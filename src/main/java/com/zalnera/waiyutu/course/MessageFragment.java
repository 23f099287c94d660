package com.zalnera.waiyutu.course;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalnera.handmark.pulltorefresh.library.PullToRefreshBase;
import com.zalnera.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.activity.NotificationActivity;
import com.zalnera.waiyutu.activity.PrivateChatActivity;
import com.zalnera.waiyutu.activity.WytBroadcastReceiver;
import com.zalnera.waiyutu.model.ContactManager;
import com.zalnera.waiyutu.utils.CommonUtils;
import com.zalnera.waiyutu.utils.StudyDatabaseHelper;
import cn.zalnera.AppUtils;
import cn.zalnera.AppConfig2;
import text.span.builder.SpannableBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageFragment extends Fragment implements WytBroadcastReceiver.OnReceiveListener, View.OnClickListener, AdapterView.OnItemClickListener {
	
	private TextView headerTitle;
	private TextView sectionTitle;
	private PullToRefreshListView listView;
	private WytBroadcastReceiver receiver;
	private LocalBroadcastManager broadcastManager;
	private MessageAdapter adapter;
	private boolean refreshing = false;
	private StudyDatabaseHelper database;
	private List<Map<String, Object>> messages = new ArrayList<>();
	private Map<String, Object> currentMessage;
	private List<Map<String, Object>> unreadMessages = new ArrayList<>();

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.msg_fragment, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		broadcastManager.unregisterReceiver(receiver);
		super.onDestroyView();
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(getActivity());
		receiver = new WytBroadcastReceiver(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.zalnera.waiyutu.USER_RESTART_SESSION");
		intentFilter.addAction("com.zalnera.waiyutu.FRAGMENT_REFRESH");
		intentFilter.addAction("com.zalnera.waiyutu.SET_PUSH_REFRESH");
		intentFilter.addAction("com.zalnera.waiyutu.NOTIFICATION_REFRESH");
		intentFilter.addAction("com.zalnera.waiyutu.UPDATE_CONTACT");
		broadcastManager.registerReceiver(receiver, intentFilter);
		listView = view.findViewById(R.id.listview);
		ListView list = listView.getRefreshableView();
		LinearLayout header = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.table_header, list, false);
		headerTitle = header.findViewById(R.id.header_title);
		headerTitle.setText(R.string.msg);
		headerTitle.getPaint().setFakeBoldText(true);
		LinearLayout header_right = (LinearLayout)header.findViewById(R.id.header_right);
		TextView header_button = header.findViewById(R.id.header_button);
		TextView header_arrow = header.findViewById(R.id.header_arrow);
		sectionTitle = header.findViewById(R.id.course_name);
		sectionTitle.getPaint().setFakeBoldText(true);

		TextView course_lesson = header.findViewById(R.id.course_lesson);
		RelativeLayout header_content = header.findViewById(R.id.notification);
		header_content.setOnClickListener(this);
		header_button.setOnClickListener(this);

		messages = ContactManager.getInstance().getMsgData(getActivity());
		adapter = new MessageAdapter(getActivity());
		list.addHeaderView(header);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
				if (!refreshing) {
					pulseRefreshing();
					adapter.notifyDataSetChanged();
				}
				new Handler().postDelayed(new Runnable() {
					public void run() {
						listView.onRefreshComplete();
					}
				}, 2000);
			}
		});

		if (database == null) {
			if (AppUtils.isEmpty(AppConfig2.userDbName)) {
				AppConfig2.userDbName = "user_" + AppConfig2.userId + ".db";
			}
			database = new StudyDatabaseHelper(getActivity(), AppConfig2.userDbName, null, 1, AppConfig2.notificationSchema());
			database.createTables();
		}
	}

	// Sets the refreshing flag and clears it again right away
	private void pulseRefreshing() {
		refreshing = true;
		refreshing = false;
	}

	@Override
	public void onBroadcast(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null) {
			return;
		}
		switch (action) {
			case "com.zalnera.waiyutu.FRAGMENT_REFRESH":
				int type = intent.getIntExtra("type", -1);
				if (type == 2) {
					if (!refreshing) {
						listView.setRefreshing(true);
					} else {
						listView.setRefreshing(false);
						listView.onRefreshComplete();
					}
				}
				break;
			case "com.zalnera.waiyutu.USER_RESTART_SESSION":
				adapter.notifyDataSetChanged();
				break;
			case "com.zalnera.waiyutu.NOTIFICATION_REFRESH":
				adapter.notifyDataSetChanged();
				break;
			case "com.zalnera.waiyutu.UPDATE_CONTACT":
				messages = ContactManager.getInstance().getMsgData(getActivity());
				adapter.notifyDataSetChanged();
				break;
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		if (v.getId() == R.id.notification) {
			currentMessage = new HashMap<>();
			currentMessage.put("isread", 1);
			database.updateRow(currentMessage, null);
			adapter.notifyDataSetChanged();

			intent = new Intent(getActivity(), NotificationActivity.class);
			startActivity(intent);
		} else if (v.getId() == R.id.header_button) {
			intent = new Intent("android.settings.SETTINGS");
			startActivity(intent);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int targetPosition = (int)id;
		if (targetPosition > -1 && messages != null && targetPosition < messages.size()) {
			currentMessage = messages.get(targetPosition);

			Intent intent = new Intent(getActivity(), PrivateChatActivity.class);
			intent.putExtra("from", 2);
			intent.putExtra("user_id", currentMessage.get("user_id").toString());
			intent.putExtra("nickname", currentMessage.get("nickname").toString());
			intent.putExtra("avatar", currentMessage.get("avatar").toString());
			startActivity(intent);
		}
	}
	
	private class MessageAdapter extends BaseAdapter implements View.OnClickListener {

		private Context context;
		private LayoutInflater inflater;

		public MessageAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return messages == null ? 0 : messages.size();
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
		public View getView(final int position, View convertView, final ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.msg_list_item, null);
				vh = new ViewHolder(convertView);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder)convertView.getTag();
			}

			vh.swipeLayout.quickClose();
			currentMessage = messages.get(position);
			if (currentMessage.get("avatar") != null && !AppUtils.isEmpty(currentMessage.get("avatar").toString())) {
				if (vh.avatar.getTag() == null || !vh.avatar.getTag().equals(currentMessage.get("avatar"))) {
					ImageLoader.getInstance().displayImage(currentMessage.get("avatar").toString(), vh.avatar);
					vh.avatar.setTag(currentMessage.get("avatar"));
				}
			} else {
				vh.avatar.setImageResource(R.mipmap.default_user_avatar);
				vh.avatar.setTag(null);
			}

			SpannableBuilder cn = new SpannableBuilder();
			cn.appendSpanned(
					currentMessage.get("nickname").toString(),
					new ForegroundColorSpan(ContextCompat.getColor(context, R.color.DarkCharcoal)),
					new AbsoluteSizeSpan(AppUtils.dpToPx(context, 15F)),
					new StyleSpan(Typeface.BOLD)
			);
			cn.append("\n");
			cn.appendSpanned(
					currentMessage.get("last_text").toString(),
					new ForegroundColorSpan(ContextCompat.getColor(context, R.color.DarkOrFontColor)),
					new AbsoluteSizeSpan(AppUtils.dpToPx(context, 13F))
			);
			cn.append("\n");
			cn.appendSpanned(
					CommonUtils.formatMessageTime(currentMessage.get("last_time").toString()),
					new ForegroundColorSpan(ContextCompat.getColor(context, R.color.DarkOrFontColor)),
					new AbsoluteSizeSpan(AppUtils.dpToPx(context, 12F))
			);
			vh.nickname.setText(cn);

			if (currentMessage.get("unread_count") != null && Integer.parseInt(currentMessage.get("unread_count").toString()) > 0) {
				vh.unreadCount.setVisibility(View.VISIBLE);
				vh.unreadCount.setText(currentMessage.get("unread_count").toString());
			} else {
				vh.unreadCount.setVisibility(View.GONE);
				vh.unreadCount.setText("");
			}

			vh.deleteButton.setOnClickListener(this);
			vh.deleteButton.setTag(currentMessage.get("user_id"));
			vh.contentLayout.setOnClickListener(this);
			vh.contentLayout.setTag(position);

			return convertView;
		}

		@Override
		public void onClick(View v) {
			int position;
            switch (v.getId()){
	            case R.id.content:
		            position = (Integer) v.getTag();
		            if (position > -1 && messages != null && position < messages.size()) {

			            Map<String, Object> item = messages.get(position);

			            Intent intent = new Intent(getActivity(), PrivateChatActivity.class);
			            intent.putExtra("from", 2);
			            intent.putExtra("user_id", item.get("user_id").toString());
			            intent.putExtra("nickname", item.get("nickname").toString());
			            intent.putExtra("avatar", item.get("avatar").toString());
			            startActivity(intent);
		            }
		            break;
	            case R.id.delete:
		            final String id = (String) v.getTag();
		            ContactManager.getInstance().deleteContact(context, id);
		            break;
            }
		}

		protected class ViewHolder {
			private RoundedImageView avatar;
			private Button deleteButton;
			private TextView nickname, unreadCount;
			private RelativeLayout contentLayout;
			private SwipeMenuLayout swipeLayout;

			public ViewHolder(View item) {
				avatar = (RoundedImageView)item.findViewById(R.id.avatar);
				nickname = (TextView)item.findViewById(R.id.nickname);
				unreadCount = (TextView)item.findViewById(R.id.unread_count);
				deleteButton = (Button)item.findViewById(R.id.delete);
				contentLayout = (RelativeLayout)item.findViewById(R.id.content);
				swipeLayout = (SwipeMenuLayout)item.findViewById(R.id.swipe_menu);
			}
		}

	}

}
