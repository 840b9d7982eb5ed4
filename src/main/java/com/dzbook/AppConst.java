package com.dzbook;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's process-wide constants; appContext is set by the first screen.
 */
public class AppConst {
    public static Context appContext;
    public static String versionName;

    public static void initConstants() {
        try {
            // appContext must be set first; an unknown package leaves versionName empty, and
            // NetApi sends it as the version param.
            versionName = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "";
        }
    }
}
