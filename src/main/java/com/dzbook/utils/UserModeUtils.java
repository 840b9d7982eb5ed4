package com.dzbook.utils;

import android.content.Context;

/**
 * The user's mode of the app: 1, the first mode, until the user picks another.
 */
public class UserModeUtils {
    /**
     * There is one shared instance, and it holds no state.
     */
    private static final UserModeUtils INSTANCE = new UserModeUtils();

    public static UserModeUtils getInstance() {
        return INSTANCE;
    }

    public int getMode(Context context) {
        // The mode is read from preferences on every call, and is 1 when nothing is stored.
        return SpUtils.getInstance(context).getInt("user.mode", 1);
    }

    public boolean isFirstMode(Context context) {
        return getMode(context) == 1;
    }
}
