/*
 * Shows a thank-you screen whose message depends on the thank_type extra: 2 for a charge (the
 * default) and 1 for a share. In both cases it displays the current user's avatar or a default
 * picture. A charge reads is_vip and expired_in to choose between the full and trial success text,
 * and a share also saves the user's level. Any other type sets nothing beyond the back button.
 */
package com.zalnera.waiyutu.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.model.User;

import cn.zalnera.AppUtils;

public class ThankYouActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView avatarView;
    private TextView messageView;
    private ImageButton backButton;

    private User user;
    private int thankType;
    private int isVip;
    private String expiredIn = "";

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.thank_back_btn:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thank_you);

        // 2: charge, 1: share
        thankType = getIntent().getIntExtra("thank_type", 2);
        // is_vip and expired_in are read only for a charge; for other types expiredIn keeps its
        // empty default.
        if (thankType == 2) {
            isVip = getIntent().getIntExtra("is_vip", 0);
            expiredIn = getIntent().getStringExtra("expired_in");
        }

        avatarView = (ImageView) findViewById(R.id.img_avatar);
        messageView = (TextView) findViewById(R.id.text_message);
        TextView thankView = (TextView) findViewById(R.id.text_thank);
        backButton = (ImageButton) findViewById(R.id.thank_back_btn);
        backButton.setOnClickListener(this);


        user = User.getCurrentUser();

        switch (thankType) {
            case 2:
                if (!AppUtils.isEmpty(user.getAvatar())) {
                    ImageLoader.getInstance().displayImage(user.getAvatar(), avatarView, AppUtils.roundedImageOptions(110));
                } else {
                    avatarView.setImageResource(R.drawable.user_headpic);
                }
                // getStringExtra gives null when the extra is absent, so the value is reset to
                // empty before the checks below.
                if (expiredIn == null) {
                    expiredIn = "";
                }
                // Example: is_vip 0 with expired_in "0000-00-00" or empty gives the trial text.
                // is_vip 1, or any other non-empty date, gives charge_success.
                messageView.setText((isVip == 1 || (!AppUtils.isEmpty(expiredIn) && !expiredIn.equals("0000-00-00"))) ? R.string.charge_success : R.string.charge_success_trial);
                break;

            case 1:
                if (!AppUtils.isEmpty(user.getAvatar())) {
                    ImageLoader.getInstance().displayImage(user.getAvatar(), avatarView, AppUtils.roundedImageOptions(110));
                } else {
                    avatarView.setImageResource(R.drawable.user_headpic);
                }
                messageView.setText(R.string.share_success);

                // Stores the current user's level under "level" in the "user_info" preferences;
                // apply writes it asynchronously.
                SharedPreferences settings = getSharedPreferences("user_info", Context.MODE_APPEND);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("level", user.getLevel());
                editor.apply();
                break;
        }
    }
}
