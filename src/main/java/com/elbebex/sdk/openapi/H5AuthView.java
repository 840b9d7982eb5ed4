/*
 * Shows a web sign-up and authorization page inside a FrameLayout. start builds a WebView with a
 * thin progress bar on top, configures it, exposes a JavaScript interface named client, and loads
 * the page with the request's appId, scope, appName and appIcon as query parameters; the chrome
 * and web-view clients get this view to report progress and errors. Results reach the caller
 * through notifySuccess and notifyFailure, which deliver on the main thread. start must run first,
 * since it creates the handler those methods post to and the webView that createErrorView changes.
 */
package com.elbebex.sdk.openapi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ea.UiUtil;
import eb.AuthCallback;
import eb.ResourceUtil;

@SuppressLint("SetJavaScriptEnabled")
public class H5AuthView extends FrameLayout {
	Context context;
	WebView webView;
	ProgressBar progressBar;
	AuthCallback authCallback;
	/**
	 * Main-looper handler created in start; used to post callbacks made from other threads.
	 */
	Handler handler;
	Runnable retryTask;
	private AuthParams authParams;
	
	H5AuthView(Context ctx) {
		super(ctx);
		this.context = ctx;
	}	
	
	/**
	 * Does nothing when no callback is set; a call from a background thread is posted, so the
	 * failure arrives after this method returns.
	 */
	void notifyFailure(final String message) {
		if (authCallback != null) {
			// the callback is always delivered on the main thread
			if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
				authCallback.onFailure(message);
			} else {
				handler.post(new Runnable() {
					@Override
					public void run() {
						authCallback.onFailure(message);
					}
				});
			}
		}
	}
	
	void notifySuccess(final String message) {
		if (authCallback != null) {
			// the callback is always delivered on the main thread
			if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
				authCallback.onSuccess(message);
			} else {
				handler.post(new Runnable() {
					@Override
					public void run() {
						authCallback.onSuccess(message);
					}
				});
			}
		}
	}
	
	/**
	 * Besides building a full-size white network-failure message, it stops the WebView scrolling
	 * and consumes every touch on it, so the page underneath cannot be used; the caller must add
	 * the returned view itself.
	 */
	View createErrorView() {
		TextView errorView = new TextView(context);
		errorView.setLayoutParams(new android.widget.FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		int textId = ResourceUtil.getResourceId(context, "string", "auth_failed_network");
		errorView.setText(context.getString(textId));
		errorView.setTextColor(Color.parseColor("#333333"));
		errorView.setBackgroundColor(Color.WHITE);
		errorView.setGravity(Gravity.CENTER_HORIZONTAL);
		errorView.setPadding(0, UiUtil.dp2px(context, 100f), 0, 0);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the event so the WebView never handles it.
				return true;
			}
		});
		return errorView;
	}
	
	public void start(AuthParams authParams) {
		this.authParams = authParams;
		// The application context is used only for the layout resource lookup; the views are built
		// with the view's own context.
		Context appCtx = context.getApplicationContext();	
		handler = new Handler(Looper.getMainLooper());
		
		webView = new WebView(context);
		android.widget.FrameLayout.LayoutParams webParams = 
				new android.widget.FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(webParams);
		int layoutProgress = ResourceUtil.getResourceId(appCtx, "layout", "auth_progressbar");
		// Inflated without a parent, so its layout params are set explicitly below.
		progressBar = (ProgressBar) LayoutInflater.from(context).inflate(layoutProgress, null);
		progressBar.setLayoutParams(new android.widget.FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, UiUtil.dp2px(context, 4f)));
		addView(webView);
		// Added after the WebView so the progress bar draws on top of it.
		addView(progressBar);
		progressBar.setVisibility(VISIBLE);
		webView.setWebChromeClient(new ProgressChromeClient(this));
		final WebSettings settings = webView.getSettings();
		// The mixed-content setting exists only from Lollipop; earlier versions keep their
		// default.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
	    }
	    settings.setLoadsImagesAutomatically(true);
	    settings.setJavaScriptEnabled(true);
	    settings.setJavaScriptCanOpenWindowsAutomatically(true);	    
	    // A null string makes the WebView use its default user agent.
	    settings.setUserAgentString(null); 	    
	    settings.setDefaultTextEncodingName("UTF-8");	    
	    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
	    settings.setPluginState(WebSettings.PluginState.ON);
	    settings.setLightTouchEnabled(false);
	    settings.setSaveFormData(false);
	    settings.setSavePassword(false);
	    settings.setNeedInitialFocus(false);	    
	    settings.setSupportMultipleWindows(true);
	    settings.setLoadWithOverviewMode(true);
	    settings.setBuiltInZoomControls(true);
	    settings.setSupportZoom(false);
	    settings.setUseWideViewPort(true);
	    settings.setAllowFileAccess(true);
	    settings.setAppCacheEnabled(true);
	    settings.setDatabaseEnabled(true);
	    settings.setDomStorageEnabled(true);
	    settings.setGeolocationEnabled(true);
	    
		// Page scripts reach WkRegisterInterface as window.client; it is given this view to pass
		// results back.
		webView.addJavascriptInterface(new WkRegisterInterface(this), "client");
		// A query is added only when appId and scope are both non-empty; appName and appIcon are
		// then appended if present and encoded with Uri.encode, while appId and scope go in as is.
		// Example: appId abc, scope s, no name or icon gives thirdAppId=abc&scope=s.
		webView.loadUrl("https://sso.auth-service.example/sso/reg/fill_mobile.do?"
					+ (this.authParams == null ? "" : !TextUtils.isEmpty(this.authParams.appId) && !TextUtils.isEmpty(this.authParams.scope) ? new StringBuilder()
						.append("thirdAppId=" + this.authParams.appId)
						.append("&scope=" + this.authParams.scope)
						.append(TextUtils.isEmpty(this.authParams.appName) ? "" : "&appName=" + Uri.encode(this.authParams.appName))
						.append(TextUtils.isEmpty(this.authParams.appIcon) ? "" : "&appIcon=" + Uri.encode(this.authParams.appIcon))
						.toString() : ""));
		webView.setWebViewClient(new WebViewClientHandler(this));
	}
	
	/**
	 * Can be set before or after start; the notify methods read this field at call time, and a
	 * posted callback reads it again when it runs.
	 */
	public void setAuthorizationCallback(AuthCallback authCallback) {
		this.authCallback = authCallback;
	}
}
