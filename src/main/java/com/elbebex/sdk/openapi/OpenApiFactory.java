/*
 * Builds an AuthLauncher behind the AuthHandler interface for an Activity, and an H5AuthView for
 * any Context; each call makes a new object.
 */
package com.elbebex.sdk.openapi;

import android.app.Activity;
import android.content.Context;

public final class OpenApiFactory {
    public static AuthHandler createAuthHandler(Activity activity) {
        return new AuthLauncher(activity);
    }

    public static H5AuthView createH5AuthView(Context context) {
        return new H5AuthView(context);
    }
}
