/*
 * Shows the message notification settings: a list of two switches for the push_like and push_chat
 * preferences, plus a footer that opens the system notification settings for this app. The adapter
 * sets each switch from the current user's stored values, or on when nobody is logged in, and tags
 * the switch with its setting key. When a switch changes, both settings are posted to
 * user_setting_edit: the changed one from the switch and the other from the stored user. The
 * result goes to PushSettingCallback together with the adapter, the key and the new value.
 */
package com.zalnera.waiyutu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.zalnera.waiyutu.R;
import cn.zalnera.OKHttpClientFactory;
import com.zalnera.waiyutu.model.User;
import com.zalnera.waiyutu.utils.CallbackWrapper;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppUtils;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;

// 消息提醒设置
public class MsgNotiSettingActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageButton backButton; // 后退键
    private TextView titleText;     // 标题文字
    private Button actionButton;    // 右侧功能按钮

    private LinearLayout footerView; // 自定义脚部视图
    private TextView notificationSettingsText;
    private ListView settingsList;   // 参数列表
    private SettingsAdapter adapter; // 设置

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_notification_setting);

        backButton = findViewById(R.id.common_top_bar_back);
        backButton.setOnClickListener(this);

        titleText = findViewById(R.id.common_top_bar_title);
        titleText.setText(R.string.question_remind);

        actionButton = findViewById(R.id.common_top_bar_action);
        actionButton.setVisibility(View.GONE);

        settingsList = findViewById(R.id.activity_message_noti_setting_list);
        // Inflated with no parent because the list attaches it as a footer.
        footerView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_message_noti_setting_footer, null);
        notificationSettingsText = footerView.findViewById(R.id.layout_message_noti_settings_title);
        notificationSettingsText.setOnClickListener(this);

        adapter = new SettingsAdapter();
        // The footer is added before setAdapter, which older Android versions require for ListView
        // footers.
        settingsList.addFooterView(footerView);
        settingsList.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_top_bar_back:
                finish();
                break;
            case R.id.layout_message_noti_settings_title: {
                // 跳转到当前应用的通知设置系统界面
                Intent intent = new Intent();
                // FLAG_ACTIVITY_NEW_TASK starts the system settings screen in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                final int apiLevel = Build.VERSION.SDK_INT;
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                // From API 26 the package goes in Settings.EXTRA_APP_PACKAGE; older versions read
                // the "app_package" and "app_uid" extras instead.
                if (apiLevel >= 26) { // 26，Android 8.0就是26
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                } else {
                    intent.putExtra("app_package", getPackageName());
                    intent.putExtra("app_uid", getApplicationInfo().uid);
                }
                startActivity(intent);
            }
            break;
        }
    }

    /**
     * Always reports two rows and returns null items; rows are told apart only by position in
     * getView.
     */
    class SettingsAdapter extends BaseAdapter
    {
        private Context context = MsgNotiSettingActivity.this;

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Caches the title and switch lookups in the row's tag so recycled rows skip findViewById.
         */
        private class ViewHolder {
            private TextView title;
            private SwitchButton toggle;

            public ViewHolder(View view) {
                this.title = (TextView) view.findViewById(R.id.layout_message_noti_setting_tip);
                this.toggle = (SwitchButton) view.findViewById(R.id.layout_message_noti_setting_switch);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            View view;
            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(R.layout.layout_message_noti_setting_item, parent, false);
                viewHolder = new ViewHolder(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                view = convertView;
            }

            // 开关监听
            viewHolder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    String index = (String) buttonView.getTag();
                    if (AppUtils.isBlank(index)) return;
                    // Changes made while no user is logged in are not sent to the server.
                    if (User.getCurrentUser() == null || !User.getCurrentUser().logined())
                        return;

                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("user_id", User.getCurrentUser().getUser_id());
                    builder.add("access_token", User.getCurrentUser().getAccess_token());
                    // 未要更新的设置参数仍使用上次的参数
                    builder.add("push_chat", index.equals("push_chat") ? (isChecked ? "1" : "0")
                            : "" + User.getCurrentUser().getPush_chat());
                    builder.add("push_like", index.equals("push_like") ? (isChecked ? "1" : "0")
                            : "" + User.getCurrentUser().getPush_like());

                    FormBody formBody = builder.build();
                    Request.Builder builder1 = new Request.Builder();
                    builder1.url(ApiUrls.apiUrl("user_setting_edit"));
                    builder1.post(formBody);
                    Request request = builder1.build();

                    Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);

                    // The key and the new value, 1 or 0, go to the callback along with the adapter
                    // so the callback can act on the result.
                    CallbackWrapper callback = new CallbackWrapper<>(new PushSettingCallback(SettingsAdapter.this, index, isChecked ? 1 : 0));

                    //异步执行请求
                    call.enqueue(callback);
                }
            });

            // Row 0 is push_like, shown as comments, and row 1 is push_chat, shown as received
            // messages. A stored value of 1 means on; any other value shows the switch off.
            switch (position) {
                case 0:
                    viewHolder.title.setText(R.string.comments);
                    int like;
                    if (User.getCurrentUser() != null && User.getCurrentUser().logined())
                        like = User.getCurrentUser().getPush_like();
                    else like = 1;
                    // setCheckedImmediately sets the state without the switch animation, so a row
                    // shows its stored value as soon as it is bound.
                    viewHolder.toggle.setCheckedImmediately(like == 1);
                    viewHolder.toggle.setTag("push_like");
                    break;
                case 1:
                    // 收到的消息
                    viewHolder.title.setText(R.string.recv_msg);
                    int chat;
                    if (User.getCurrentUser() != null && User.getCurrentUser().logined())
                        chat = User.getCurrentUser().getPush_chat();
                    else chat = 1;
                    viewHolder.toggle.setCheckedImmediately(chat == 1);
                    viewHolder.toggle.setTag("push_chat");
                    break;
            }
            return view;
        }
    }
}
