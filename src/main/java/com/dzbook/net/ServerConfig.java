package com.dzbook.net;

import android.content.Context;

import com.dzbook.AppConst;
import com.dzbook.utils.SpUtils;

/**
 * The address of the app's server: a setting, by default this machine.
 */
public class ServerConfig {
    private static final String DEFAULT_URL = "http://127.0.0.1:8780/";

    /** host: a base URL, or an address (ip[:port]) taken as http. */
    public static void setHost(Context context, String host) {
        String url = host.contains("://") ? host : "http://" + host;
        SpUtils.getInstance(context).put("server.base.url", url.endsWith("/") ? url : url + "/");
    }

    public static String getBaseUrl() {
        String url = SpUtils.getInstance(AppConst.appContext).getString("server.base.url");
        // An empty setting falls back to the default.
        return url.isEmpty() ? DEFAULT_URL : url;
    }
}
