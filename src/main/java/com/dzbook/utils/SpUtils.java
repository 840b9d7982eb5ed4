/*
 * Reads and writes the app's settings in one private SharedPreferences file named by a fixed
 * string. Each getInstance call builds a new wrapper over that same file. Writes go through apply,
 * so they reach memory at once and disk in the background. A missing key reads as false, an empty
 * string or the default passed in, except for the few keys given fixed defaults.
 */
package com.dzbook.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, in its SharedPreferences.
 */
public class SpUtils {
    private final SharedPreferences sp;

    private SpUtils(Context context) {
        // For a given name the platform returns the same preferences object within a process, so
        // all wrappers see each other's writes.
        sp = context.getSharedPreferences("dzbook", Context.MODE_PRIVATE);
    }

    public static SpUtils getInstance(Context context) {
        // Not a cached singleton: a new wrapper on every call.
        return new SpUtils(context);
    }

    public boolean getBoolean(String key) {
        return sp.getBoolean(key, false);
    }

    public void setBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public String getString(String key) {
        // A missing key reads as an empty string, which callers such as initChannel take as not
        // set.
        return sp.getString(key, "");
    }

    public int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return sp.getLong(key, defValue);
    }

    public void put(String key, String value) {
        // apply neither waits for the disk nor reports a failure.
        sp.edit().putString(key, value).apply();
    }

    public void put(String key, long value) {
        sp.edit().putLong(key, value).apply();
    }

    public void put(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public void removeKey(String key) {
        sp.edit().remove(key).apply();
    }

    public void clearFlag(String key) {
        // Same as removeKey.
        removeKey(key);
    }

    /** The built-in books' JSON for the shelf, or "-1" when the server gave none. */
    public void setInitJson(String json) {
        put("sp.init.json", json);
    }

    /** "1" once the shelf has taken the built-in books, else "0". */
    public String getInitFlag() {
        // Read directly rather than through getString, so a missing flag reads as "0", not empty.
        return sp.getString("sp.init.flag", "0");
    }

    public String getToken() {
        return getString("user.token");
    }

    public String getUserId() {
        return getString("user.id");
    }

    public void setUserId(String userId) {
        put("user.id", userId);
    }

    public String getChannel() {
        // A missing channel reads as "sys".
        return sp.getString("app.channel", "sys");
    }

    public void setCheckAppUpdate(boolean check) {
        setBoolean("app.check.update", check);
    }

    public void setFirstLaunch(boolean first) {
        setBoolean("app.first.launch", first);
    }

    public void setShowRecommendDot(boolean show) {
        setBoolean("sp.main.recommend.dot.show", show);
    }

    public boolean isAppSwitchOpen() {
        return getBoolean("app.switch.open");
    }

    public int getPayWay() {
        // Reads 0 until a pay way is stored.
        return getInt("pay.way", 0);
    }

    public void setPayWay(int payWay) {
        put("pay.way", payWay);
    }

    public void setLevelNo(String levelNo) {
        put("user.level.no", levelNo);
    }

    public void setLevelName(String levelName) {
        put("user.level.name", levelName);
    }

    public void setUserAvatar(String avatar) {
        put("user.avatar", avatar);
    }

    public String getActivityLastModify() {
        return getString("activity.last.modify");
    }

    public void setActivityLastModify(String barId) {
        put("activity.last.modify", barId);
    }

    public void setOpenSign(String openSign) {
        put("user.open.sign", openSign);
    }

    public void setChannelFee(String channelFee) {
        put("user.channel.fee", channelFee);
    }

    public void setRemainSum(String remainSum, String priceUnit) {
        // Two separate apply calls, so the sum and its unit are stored as two edits.
        put("user.remain.sum", remainSum);
        put("user.price.unit", priceUnit);
    }
}
