/*
 * Hosts a MessageFragment in the id_child_msg container of its layout and does nothing else.
 */
package com.zalnera.waiyutu.activity;

import android.os.Bundle;
import android.widget.FrameLayout;

import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.zalnera.waiyutu.R;

import com.zalnera.waiyutu.course.MessageFragment;

public class MsgActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable final Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.activity_msg_fragment);
        FrameLayout flMsg = (FrameLayout) findViewById(R.id.id_child_msg);
        // replace runs on every onCreate, including recreation after a configuration change, so a
        // fresh MessageFragment takes the container each time.
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        MessageFragment msgFragment = new MessageFragment();
        transaction.replace(R.id.id_child_msg, msgFragment);
        transaction.commit();
    }
}
