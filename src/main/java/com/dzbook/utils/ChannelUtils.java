/*
 * Records first-install facts in the app's preferences: the install channel and the install time.
 * Each is written only while its key is still empty or 0, so later calls keep the first value.
 */
package com.dzbook.utils;

import android.content.Context;

/**
 * The channel the app came from, and its first-launch data.
 */
public class ChannelUtils {
    public static void initChannel(Context context, String channel) {
        SpUtils spUtils = SpUtils.getInstance(context);
        if (spUtils.getString("app.channel.install").isEmpty()) {
            spUtils.put("app.channel.install", channel);
        }
    }

    public static void initAppData(Context context) {
        SpUtils spUtils = SpUtils.getInstance(context);
        if (spUtils.getLong("app.install.time", 0L) == 0L) {
            spUtils.put("app.install.time", System.currentTimeMillis());
        }
    }
}
