/*
 * Watches list scrolling. When a drag begins, it clears the single swiped-left item recorded in
 * activity.swipedPosition and redraws the list. Both callbacks also log under the "xyz" tag.
 */
package com.zalnera.waiyutu.activity;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

class CourseSettingScrollListener extends RecyclerView.OnScrollListener {
            final CourseSettingActivity activity;
            CourseSettingScrollListener(CourseSettingActivity activity) {
                this.activity = activity;
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Log.d("xyz", "onScrollStateChanged: " + newState);
                //如果recyclerView的滑动状态为滑动中 且 有已经置于左划的item那么就将其恢复
                if (newState == 1 && activity.swipedPosition > -1) {
                    // State 1 is RecyclerView.SCROLL_STATE_DRAGGING, so only a finger drag unpins
                    // the item, not settling or idle.
                    activity.items.get(activity.swipedPosition).pinedToSwipeLeft = false;
                    // -1 marks that no item is swiped, which keeps later drags from touching items
                    // again until another swipe sets it.
                    activity.swipedPosition = -1;
                    // A full notifyDataSetChanged rebinds every row, so the unpinned item is drawn
                    // back in place.
                    activity.sortAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                Log.d("xyz", "onScrolled: ");
            }
        }
