package com.zalnera.waiyutu.adapter;

import android.support.v4.view.PagerAdapter;

/**
 * Base of the app's view pagers: pages are always re-created when the data changes.
 */
public abstract class BasePagerAdapter extends PagerAdapter {

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
