package com.dzbook.pay.mapping;

import android.content.Context;

import com.dzbook.lib.utils.alog;

import java.util.Map;

/**
 * Stand-in for the pay plugin: its preferences are real SharedPreferences; operations, the config
 * and the public params it is given are only logged.
 */
public class UtilDzpay {
    private static final UtilDzpay INSTANCE = new UtilDzpay();

    public static UtilDzpay getDefault() {
        return INSTANCE;
    }

    public void setPrefString(Context context, String key, String value) {
        context.getSharedPreferences("dzpay", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public String getPrefString(Context context, String key) {
        return context.getSharedPreferences("dzpay", Context.MODE_PRIVATE).getString(key, "");
    }

    public void operation(Context context, int code, Map<String, Object> params, Object listener) {
        alog.m("pay plugin: operation " + code + " " + params);
    }

    public void confMarkSetInfo(String json) {
        alog.m("pay plugin: config " + json);
    }

    public void confCheckElseDown(Context context, long delay) {
        alog.m("pay plugin: check in " + delay);
    }

    public void setRequestPubParams(Context context, Map<String, String> params) {
        alog.m("pay plugin: public params " + params);
    }
}
