package com.dzbook.utils;

import android.content.Context;

import com.dzbook.lib.utils.alog;

/**
 * Stand-in for the statistics service: logs each record it is given.
 */
public class StatisticsUtils {
    public static void recordClick(Context context, String id) {
        alog.m("statistics: click " + id);
    }

    public static void recordEvent(Context context, String event, Object data, int count) {
        alog.m("statistics: event " + event + " " + data + " x" + count);
    }

    public static void recordLogin(Context context) {
        alog.m("statistics: login");
    }
}
