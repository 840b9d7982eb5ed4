/*
 * Mirrors a WebView's loading progress on the owning H5AuthView's progress bar, which is shown
 * below 100 and hidden at 100; e.g. progress 40 sets the bar to 40 and leaves it visible.
 */
package com.elbebex.sdk.openapi;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class ProgressChromeClient extends WebChromeClient {
    final H5AuthView owner;

    ProgressChromeClient(H5AuthView owner) {
        this.owner = owner;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        owner.progressBar.setProgress(newProgress);
        owner.progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
    }
}
