package com.zalnera.waiyutu.activity;

import java.io.IOException;

class CourseDetailCallback implements f.f_2 {
    CourseDetailCallback(CourseDetailActivity activity) {

    }

    @Override
    public void onFailure(f.e_2 call, IOException e) {

    }

    @Override
    public void onResponse(f.e_2 call, f.g0 response) {

    }
}
