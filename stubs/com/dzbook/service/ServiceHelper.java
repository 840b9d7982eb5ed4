package com.dzbook.service;

import android.content.Context;

import com.dzbook.lib.utils.alog;
import com.dzbook.utils.SpUtils;

import java.util.UUID;

/**
 * Stand-in for the push service: starting it gives the device a push client id, stored as the push
 * SDK's receiver would ("ready" to be reported to the app's server); the app's status is only logged.
 */
public class ServiceHelper {
    public static void startPushService(Context context, String alias) {
        SpUtils spUtils = SpUtils.getInstance(context);
        if (spUtils.getString("gexin.client.id").isEmpty()) {
            spUtils.put("gexin.client.id", UUID.randomUUID().toString().replace("-", ""));
            spUtils.put("gexin.client.id.upflag", "ready");
        }
        alog.m("push service started, client id " + spUtils.getString("gexin.client.id"));
    }

    public static void setAppStatus(int status) {
        alog.m("push service: app status " + status);
    }
}
