/*
 * A bridge that page JavaScript calls to report an outcome; each message goes unchanged to the
 * owner's success or failure callback.
 */
package com.elbebex.sdk.openapi;

import android.webkit.JavascriptInterface;

final class WkRegisterInterface {
    final H5AuthView owner;

    WkRegisterInterface(H5AuthView owner) {
        this.owner = owner;
    }

    /**
     * WebView runs JavaScript interface calls on a background thread, not the main thread, so the
     * owner's callbacks run there too.
     */
    @JavascriptInterface
    public void onSuccess(String message) {
        owner.notifySuccess(message);
    }

    @JavascriptInterface
    public void onFailure(String message) {
        owner.notifyFailure(message);
    }
}
