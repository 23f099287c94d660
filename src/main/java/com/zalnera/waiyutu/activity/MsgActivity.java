package com.zalnera.waiyutu.activity;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.zalnera.waiyutu.R;

import fragment.MsgFragment;

public class MsgActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable final Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.activity_msg_fragment);
        FrameLayout flMsg = (FrameLayout) findViewById(R.id.id_child_msg);
        androidx.fragment.app.n_2 transaction = this.getSupportFragmentManager().a();
        MsgFragment msgFragment = new MsgFragment();
        transaction.n(msgFragment, R.id.id_child_msg);
        transaction.g();
    }
}
