/*
 * Starts an authorization or payment request by handing it to a separate installed app, and falls
 * back to downloading and installing that app through DownloadManager when it is missing.
 * startAuth picks the path from params.type and from package-manager lookups. One
 * BroadcastReceiver serves both sides: launchAuth and the login branch register it for the app's
 * result message, and startDownload registers it for download completion. The download id is kept
 * in shared preferences so getDownloadStatus and openDownloadedApk find the same download later,
 * every outcome reaches the caller through the callback relay, and release unregisters the
 * receiver.
 */
package com.elbebex.sdk.openapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.elbebex.auth.model.WkParamsConfig;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

import ea.PackageUtil;
import ea.PrefsUtil;
import ea.UiUtil;
import eb.ResourceUtil;
import ec.ErrorLogger;
import ec.ResultCallback;
import ee.AuthResult;
import ee.SdkLauncher;

public final class AuthLauncher implements AuthHandler {
    Activity activity = null;
    /**
     * Set by startAuth; the relay, the dialog code and buildParamsJson all read it, so startAuth
     * must run before any of them.
     */
    AuthParams params = null;
    /**
     * Every result, success or failure, goes through this relay, which reads activity and params
     * back from this object.
     */
    ResultCallback callback = new AuthResultRelay(this);
    
    AuthLauncher(Activity activity) {
        this.activity = activity;
    }
    
    /**
     * Reads the id that startDownload stores under the same file and key; returns 0 when none has
     * been stored.
     */
    private static long getDownloadId(Context ctx) {
        return PrefsUtil.getLong(ctx, "wk_sdk_download", "auth_download", 0L);
    }
    
    /**
     * The extra is compared with the stored id so only this launcher's download opens the
     * installer; a mismatch or any status other than successful reports code 0x3ee.
     */
    void onDownloadComplete(Intent intent) {
        long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
        long downloadId = getDownloadId(activity);
        int status = getDownloadStatus();
        if (downloadId == completedId && status == DownloadManager.STATUS_SUCCESSFUL) {
            openDownloadedApk();
        } else {
            callback.onResult(0x3ee, null, null);
        }
    }
    
    /**
     * A pay request carries the order fields; any other type carries scope, appName and appIcon.
     * If building the JSON throws, the empty string is returned, so the caller never gets null.
     */
    private static String buildParamsJson(AuthParams params)  {
        String json = "";
        try {  
            JSONObject jsonObject = new JSONObject();
            if ("pay".equals(params.type)) {
                jsonObject.put("appName", params.appName);
                jsonObject.put("openId", params.openId);
                jsonObject.put("sign", params.sign);
                jsonObject.put("goodsName", params.goodsName);
                jsonObject.put("orderAmount", params.orderAmount);
                jsonObject.put("merchantNo", params.merchantNo);
                jsonObject.put("merchantOrderNo", params.merchantOrderNo);
                jsonObject.put("notifyUrl", params.notifyUrl);
            } else {
                jsonObject.put("scope", params.scope);
                jsonObject.put("appName", params.appName);
                jsonObject.put("appIcon", params.appIcon);
            }
            json = jsonObject.toString();
        } catch(Exception ex) {}
        return json;
    }
    
    /**
     * A code longer than 10 characters counts as success and is passed as data with result 1; a
     * null, empty or shorter code gives 1001, so a 6-character code reports 1001.
     */
    void onAuthMessage(Intent intent) {
        String code = (String) intent.getSerializableExtra("auth_sdk_code");
        if (!TextUtils.isEmpty(code) && code.length() > 10) {
            callback.onResult(1, code, null);
        } else {
            callback.onResult(1001, null, null);
        }
    }
    
    /**
     * The receiver is registered before the launch so the reply broadcast already has a listener,
     * and paramsJson is filled in before SdkLauncher reads params.
     */
    private void launchAuth() {
        registerMessageReceiver();
        params.paramsJson = buildParamsJson(params);
        SdkLauncher.launch(activity, params);
    }
    
    @Deprecated
    private void registerMessageReceiver() {
        IntentFilter messageFilter = new IntentFilter();
        messageFilter.addAction("wifi.intent.action.AUTHSDK_MESSAGE");   
        // only the auth app, which holds its own signature permission, may send the code
        activity.registerReceiver(receiver, messageFilter, "com.snda.wifilocating.permission.AUTHSDK_MESSAGE", null);
    }
    
    /**
     * Checks any earlier download first: a finished one is installed, a pending or running one
     * only shows a toast, and a failed one reports 0x3ee. Any other status, including -1 for no
     * known download and paused, shows a dialog whose message depends on the request type and on
     * whether the app is installed; its positive button starts the download flow.
     */
    private void showAuthErrorDialog() {
        int status = getDownloadStatus();
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
        	openDownloadedApk();
        } else if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING) {
            int strHint = ResourceUtil.getResourceId(activity, "string", "auth_file_downloading");
            UiUtil.showToast(activity, activity.getString(strHint));
        } else if (status == DownloadManager.STATUS_FAILED) {
            callback.onResult(0x3ee, null, null);
        } else {
        	int title = ResourceUtil.getResourceId(activity, "string", "auth_alert_title");
            int text = 0;                  
        	int button = 0;
        	// Login keeps its own message and button for the installed case; pay and every other
        	// type share the pay button label.
        	if ("login".equals(params.type)) {
            	if(isAuthAppInstalled()) {
                	text = ResourceUtil.getResourceId(activity, "string", "auth_alert_msgs");
                    button = ResourceUtil.getResourceId(activity, "string", "auth_alert_posbtn");
                } else {
                    text = ResourceUtil.getResourceId(activity, "string", "auth_alert_uninstalled");
                    button = ResourceUtil.getResourceId(activity, "string", "auth_pay_posbtn");
                }
            } else {
                button = ResourceUtil.getResourceId(activity, "string", "auth_pay_posbtn");
                if(isAuthAppInstalled()) {
                    text = ResourceUtil.getResourceId(activity, "string", "auth_pay_installed");
                } else {
                    text = ResourceUtil.getResourceId(activity, "string", "auth_pay_uninstalled");
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(title));
            builder.setMessage(activity.getString(text));
            builder.setPositiveButton(activity.getString(button), new DownloadConfirmListener(this));
            builder.show();
        }
    }
    
    /**
     * The receiver is registered for download completion before enqueueing, so completion reaches
     * onDownloadComplete; the new id then overwrites any earlier one under the key getDownloadId
     * reads.
     */
    final void startDownload() {
        IntentFilter downFilter = new IntentFilter();
        downFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);   
        activity.registerReceiver(receiver, downFilter);
        Context context = activity;
        String url = null;
        try {
            int urlId = ResourceUtil.getResourceId(context, "string","auth_download_url");
            url = context.getString(urlId);
        } catch (Exception e) {}
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
        // Falls back to the public Downloads directory when the app-specific external directory
        // cannot be used.
        try {
            req.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "WiFiMasterKey.apk");
        } catch (Exception e) {
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "WiFiMasterKey.apk");
        }
        req.setMimeType("application/vnd.android.package-archive");
        long downloadId = dm.enqueue(req);
        
        PrefsUtil.putLong(context, "wk_sdk_download", "auth_download", downloadId);
        int textId = ResourceUtil.getResourceId(context, "string", "auth_download_running");
        UiUtil.showToast(context, context.getString(textId));
    }
    
    /**
     * Returns the COLUMN_STATUS value of the stored download, or -1 when the query gives no cursor
     * or no row, for example when no id was stored or the entry was removed. Being synchronized,
     * concurrent callers on this object query one at a time.
     */
    final synchronized int getDownloadStatus() {
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(getDownloadId(activity));        
        Cursor cur = downloadManager.query(query);
        if (cur != null) {
            try {
	            if (cur.moveToFirst()) {
	                int statusIdx = cur.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
	                // Returning inside try still runs the finally, so the cursor is closed on
	                // every path.
	                return cur.getInt(statusIdx);
	            }
            } finally {
            	cur.close();
            }
        }
        return -1;
    }
    
    /**
     * Nothing happens when the query yields no row. If the local file still exists, the installer
     * is opened on the content URI DownloadManager gives for the id, not on the file path.
     */
    final void openDownloadedApk() {
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(getDownloadId(activity));
        
        Cursor cur = downloadManager.query(query);
        if (cur != null) {
            try {
            	if (cur.moveToFirst()) {
	                int localUriIdx = cur.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI);
	                String filename = Uri.parse(cur.getString(localUriIdx)).getPath();
	                File file = new File(filename);
	                if (file.exists()) {
	                    Uri uri = downloadManager.getUriForDownloadedFile(getDownloadId(activity));                
	                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
	                    installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
	                    // NEW_TASK lets the installer start as its own task; the read grant lets
	                    // it open the download's content URI.
	                    installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
	                    activity.startActivity(installIntent);
	                } else {
	                    // the downloaded file is gone, so download it again
	                    int textId = ResourceUtil.getResourceId(activity, "string", "auth_file_notexist");
	                    UiUtil.showToast(activity, activity.getString(textId));
	                    // The stale entry is removed before re-enqueueing, and startDownload then
	                    // replaces the stored id with the new one.
	                    downloadManager.remove(getDownloadId(activity));
	                    startDownload();
	                }
            	}
            } finally {
            	cur.close();
            }
        }
    }
    
    /**
     * Registered with separate filters by registerMessageReceiver and startDownload; release
     * unregisters it for both.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override  
        public void onReceive(Context context, Intent intent) {   
            String action = intent.getAction();   
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {  
            	onDownloadComplete(intent);
            } else if ("wifi.intent.action.AUTHSDK_MESSAGE".equals(action)) {
                onAuthMessage(intent);
            }
        } 
    };

    @Override
    public final void onIntentReceived(Intent intent, IntentCallback responseHandler) {
        // Parsing is left to AuthResult.handleIntent; its result goes straight to the handler.
        responseHandler.onResult(AuthResult.handleIntent(intent));
    }

    @Override
    public final void startAuth(AuthParams params) {
        this.params = params;
        if ("pay".equals(this.params.type)) {
            if (!isAuthAppInstalled()) {
                showAuthErrorDialog();
            } else if (!isPayAppAvailable()) {
                showAuthErrorDialog();
            } else {
                launchAuth();
            }
        } else if(isPayAppAvailable()) {
            launchAuth();
        } else {
            PackageManager packageManager = activity.getPackageManager();
            Intent intent = new Intent();
            ComponentName cmp = new ComponentName("com.snda.wifilocating", 
            							"com.elbebex.auth.ui.AuthActivity");
            intent.setComponent(cmp);
            List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 32);
            boolean isIntentSafe = activities.size() > 0;
            if (isIntentSafe) {
                // As in launchAuth, the receiver is registered before the activity starts so the
                // returned code reaches onAuthMessage.
                registerMessageReceiver();
                Intent paramsIntent = new Intent("wifi.intent.action.AUTH_MAIN");
                paramsIntent.setPackage("com.snda.wifilocating");
                paramsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                WkParamsConfig paramsConfig = new WkParamsConfig(
                        this.params.appId, this.params.scope, this.params.appName, this.params.appIcon);
                paramsIntent.putExtra("key_params_config", paramsConfig);
                UiUtil.startActivity(activity, paramsIntent);
            } else {
                showAuthErrorDialog();
            }
        }
    }

    @Override
    public final boolean isAuthAppInstalled() {
        return PackageUtil.isAppInstalled(activity, "com.snda.wifilocating");
    }

    @Override
    public final boolean isPayAppAvailable() {
        PackageManager packageManager = activity.getPackageManager();
        Intent intent = new Intent();
        ComponentName cmp = new ComponentName(
                "com.snda.wifilocating", "com.wifipay.sdk.app.WifiPayActivity");
        intent.setComponent(cmp);
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 32);
        return activities.size() > 0;
    }

    @Override
    public final void release() {
        try {
            activity.unregisterReceiver(receiver);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
