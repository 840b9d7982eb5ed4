/*
 * Reports a page-load error of the owner's WebView: it adds an error view to the owner and passes
 * the error's description to the owner's failure callback.
 */
package com.elbebex.sdk.openapi;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class WebViewClientHandler extends WebViewClient {
    final H5AuthView owner;

    WebViewClientHandler(H5AuthView owner) {
        this.owner = owner;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        owner.addView(owner.createErrorView());
        owner.notifyFailure(description);
    }
}
