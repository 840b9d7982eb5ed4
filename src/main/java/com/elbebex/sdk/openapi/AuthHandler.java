/*
 * Returned by OpenApiFactory: starts an auth request, hands received Intents to a callback, and is
 * released when done.
 */
package com.elbebex.sdk.openapi;

import android.content.Intent;

public interface AuthHandler {
    void startAuth(AuthParams params);

    void onIntentReceived(Intent intent, IntentCallback callback);

    boolean isAuthAppInstalled();

    boolean isPayAppAvailable();

    void release();
}
