package com.zalnera.waiyutu.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.ui.TabEntity;

import java.util.ArrayList;

// 主页面：课程、单词、消息、我的四个标签页
public class HomeActivity extends AppCompatActivity {
    public static HomeActivity instance;

    int currentTab;
    int selectedIndex;
    int lastTab;

    private CommonTabLayout tabLayout;
    private TextView headerTitle;
    private String[] tabTitles;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        instance = this;

        headerTitle = findViewById(R.id.home_header_title);
        tabLayout = findViewById(R.id.home_tab_layout);
        tabTitles = getResources().getStringArray(R.array.home_tab_titles);
        int[] selectedIcons = {R.drawable.tab_course_selected, R.drawable.tab_words_selected,
                R.drawable.tab_message_selected, R.drawable.tab_my_selected};
        int[] icons = {R.drawable.tab_course, R.drawable.tab_words, R.drawable.tab_message, R.drawable.tab_my};
        ArrayList<CustomTabEntity> tabs = new ArrayList<>();
        for (int i = 0; i < tabTitles.length; i++) {
            tabs.add(new TabEntity(tabTitles[i], selectedIcons[i], icons[i]));
        }
        tabLayout.setTabData(tabs);
        refreshHeader();
        switchFragment(currentTab);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    // 头部显示当前标签页的标题
    void refreshHeader() {
        headerTitle.setText(tabTitles[currentTab]);
    }

    // 显示标签页对应的页面
    void switchFragment(int position) {
        tabLayout.setCurrentTab(position);
    }
}
