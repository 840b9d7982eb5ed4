package com.dzbook;

import android.content.Context;

/**
 * The app's process-wide constants; appContext is set by the first screen.
 */
public class AppConst {
    public static Context appContext;
}
