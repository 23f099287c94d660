/*
 * Shows an invite screen whose two share buttons and copy-link button each need a logged-in user;
 * without one, each opens LoginActivity instead. The share buttons pass
 * CommonUtils.runInBackgroundThread the code 0 or 1, and copy-link builds the invite URL from the
 * user id and an MD5 of that id followed by AppConfig2.accountAppKey, places it on the clipboard
 * and shows a notice.
 */
package com.zalnera.waiyutu.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.model.User;
import com.zalnera.waiyutu.utils.CommonUtils;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;

public class InviteFriendsActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageButton backButton;

    private TextView titleView;
    private TextView inviteTitleView;
    private TextView shareFriendView;
    private TextView shareMomentsView;
    private TextView copyLinkView;

    private User currentUser;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);

        backButton=(ImageButton)findViewById(R.id.ib_back);
        backButton.setOnClickListener(this);

        titleView=(TextView)findViewById(R.id.tv_title);
        titleView.setText(R.string.invite_friends);
        titleView.getPaint().setFakeBoldText(true);

        inviteTitleView=(TextView)findViewById(R.id.tv_invite_tips);
        inviteTitleView.getPaint().setFakeBoldText(true);

        shareFriendView=(TextView)findViewById(R.id.tv_share_friend);
        shareFriendView.setOnClickListener(this);

        shareMomentsView=(TextView)findViewById(R.id.tv_share_moments);
        shareMomentsView.setOnClickListener(this);

        copyLinkView=(TextView)findViewById(R.id.tv_copy_link);
        copyLinkView.setOnClickListener(this);

        // Read once here, so a click checks the login state of this object rather than looking the
        // user up again.
        currentUser=User.getCurrentUser();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch(v.getId()){

            case R.id.ib_back: // 关闭
                finish();
                break;

            case R.id.tv_share_friend:
                if(currentUser.logined()){
                    // Code 0 is used for the friend button and code 1 for the moments button.
                    CommonUtils.runInBackgroundThread(this, 0);
                }else{
                    intent=new Intent(this, LoginActivity.class);
                    startActivity(intent);
                }
                break;

            case R.id.tv_share_moments:
                if(currentUser.logined()){
                    CommonUtils.runInBackgroundThread(this, 1);
                }else{
                    intent=new Intent(this, LoginActivity.class);
                    startActivity(intent);
                }
                break;

            case R.id.tv_copy_link:
                // 需要登录
                if(currentUser.logined() && !AppUtils.isEmpty(AppConfig2.userId)){
                    final String inviteLink=ApiUrls.inviteUrl(AppConfig2.userId,
                        AppUtils.md5(AppConfig2.userId+AppConfig2.accountAppKey));

                    final ClipboardManager cmb=(ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // The plain-text clip replaces the clipboard's current primary clip.
                    cmb.setPrimaryClip(ClipData.newPlainText("label",inviteLink));

                    AppUtils.showSneaker(this, "已拷贝链接！", R.color.colorMenu);
                }else{
                    intent=new Intent(this, LoginActivity.class);
                    startActivity(intent);
                }
                break;
        }
    }

}
