/*
 * Orders Lesson objects by their showtime in one of three modes chosen at construction: 0 sorts
 * ascending, 2 sorts by the cached string and then newest first, and any other value sorts newest
 * first.
 */
package com.zalnera.waiyutu.activity;

import com.zalnera.waiyutu.model.Lesson;

import java.util.Comparator;

import cn.zalnera.AppUtils;

public class LessonComparator implements Comparator {
    private int sortMode;

    public LessonComparator(int sortMode) {
        this.sortMode = sortMode;
    }

    public int compare(Object arg1, Object arg2) {
        Lesson lesson1 = (Lesson) arg1;
        Lesson lesson2 = (Lesson) arg2;
        // Lessons with a null showtime sort after all others and compare equal to each other.
        if ((lesson1.showtime != null) && (lesson2.showtime != null)) {
            if (sortMode == 0) {
                return lesson1.showtime.compareTo(lesson2.showtime);
            } else if (sortMode == 2) {
                // An empty or null cached value counts as "0". Values compare as strings, so "9"
                // ranks ahead of "10".
                String cached1 = AppUtils.isEmpty(lesson1.cached) ? "0" : lesson1.cached;
                String cached2 = AppUtils.isEmpty(lesson2.cached) ? "0" : lesson2.cached;
                // The arguments are swapped for descending order, so cached "3" comes before "1".
                int t = cached2.compareTo(cached1);
                if (t == 0) {
                    // 份次相同则按时间排序
                    return lesson2.showtime.compareTo(lesson1.showtime);
                } else {
                    return t;
                }
            } else {
                return lesson2.showtime.compareTo(lesson1.showtime);
            }
        } else if (lesson1.showtime != null) {
            return -1;
        } else if (lesson2.showtime != null) {
            return 1;
        } else {
            return 0;
        }
    }
}
