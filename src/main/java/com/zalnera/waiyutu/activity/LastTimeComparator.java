package com.zalnera.waiyutu.activity;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders maps by "last_time", newest first. With d1 at 10 and d2 at 25 the result is positive,
 * so d1 sorts after d2.
 */
public class LastTimeComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        Map<String, Object> d1 = (Map<String, Object>) o1;
        Map<String, Object> d2 = (Map<String, Object>) o2;

        // toString before parsing accepts a value stored either as a number or as a string.
        return Double.compare(Double.parseDouble(d2.get("last_time").toString()),
                Double.parseDouble(d1.get("last_time").toString()));
    }
}
