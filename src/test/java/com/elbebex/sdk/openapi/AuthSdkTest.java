/*
 * Robolectric tests drive the SDK through one Activity: AuthHandler.startAuth for sign-in and pay,
 * the auth app's answer broadcast, the download of the auth app, and H5AuthView's web page.
 * Installed packages, the network and download status are faked through the shadows, and each step
 * prints what it saw before it is asserted. The helpers share the activity's queue of started
 * intents and its latest alert dialog. started() idles the main looper and pops the next intent,
 * result() feeds that intent back to handler.onIntentReceived, and dialog() and click() read and
 * press the latest dialog. Each started intent can therefore be read only once, and only after the
 * call that posts it.
 */
package com.elbebex.sdk.openapi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;

import com.elbebex.auth.model.WkParamsConfig;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import ea.PrefsUtil;
import eb.AuthCallback;
import ee.AuthResult;

/** Each job of the SDK as the app calls it; each prints what it shows (the README's example). */
@RunWith(RobolectricTestRunner.class)
public class AuthSdkTest {
    /**
     * Package that install() registers, and whose Context sends the auth app's answer in the
     * broadcast test.
     */
    static final String APP = "com.snda.wifilocating";
    /**
     * JUnit makes a new instance for each test method, so every test gets a fresh Activity, and
     * the handler and download manager are bound to it.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final AuthHandler handler = OpenApiFactory.createAuthHandler(activity);
    final DownloadManager downloads = activity.getSystemService(DownloadManager.class);

    /**
     * Every test uses the same fields and varies only the type ("login" or "pay"); the scope and
     * orderAmount set here are what the tests look for in the started intents.
     */
    static AuthParams params(String type) {
        AuthParams params = new AuthParams();
        params.type = type;
        params.callbackTarget = "com.qbxsb.AuthEntryActivity";
        params.appId = "TD0001";
        params.scope = "USERINFO";
        params.appName = "Qbxsb Reader";
        params.orderAmount = "6.00";
        return params;
    }

    /**
     * Registers the auth app with its message permission requested and granted. It can be called
     * again to add more activities to the package, which changes the activity the handler picks.
     */
    void install(String... activities) {
        PackageInfo info = new PackageInfo();
        info.packageName = APP;
        info.requestedPermissions = new String[] {APP + ".permission.AUTHSDK_MESSAGE"};
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(activity.getPackageManager()).installPackage(info);
        for (String name : activities) {
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName(APP, name));
        }
    }

    /**
     * Idling first runs work the SDK posted to the main looper, so its startActivity is recorded
     * before it is read. If nothing was started, intent is null and getExtras throws, so call this
     * only when an activity is expected.
     */
    Intent started(String label) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        System.out.println(label + ": started " + intent + " " + intent.getExtras());
        return intent;
    }

    /**
     * Hands the started intent back to the handler as the app would. The callback's value is
     * caught in a one-element array because a lambda can only capture effectively final locals. If
     * the callback is not called during onIntentReceived, got[0] stays null and the println
     * throws.
     */
    AuthResult result(String label) {
        AuthResult[] got = new AuthResult[1];
        handler.onIntentReceived(started(label), result -> got[0] = result);
        System.out.println(label + ": result " + got[0].code + " " + got[0].data);
        return got[0];
    }

    /**
     * Reads the most recent AlertDialog, even one already dismissed; with no dialog shown this
     * throws.
     */
    String dialog(String label) {
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        System.out.println(label + ": dialog " + message);
        return message;
    }

    /**
     * Idling after the click lets a dialog, toast or activity posted by the button appear before
     * the next check.
     */
    void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A negative type leaves no active network (null NetworkInfo); any other type gives a
     * connected network of that type, such as TYPE_MOBILE or TYPE_WIFI.
     */
    void network(int type) {
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(null, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Finds the request by the id read from the "auth_download" key of the "wk_sdk_download"
     * preferences (-1 when none is stored), then sets its status so the SDK's next query sees it.
     */
    DownloadManager.Request download(int status) {
        DownloadManager.Request request = shadowOf(downloads).getRequest(PrefsUtil.getLong(activity, "wk_sdk_download", "auth_download", -1));
        shadowOf(request).setStatus(status);
        return request;
    }

    @Test
    public void signInOpensTheAuthAppOrAsksToInstallIt() {
        // With nothing installed, startAuth is expected to show an install dialog instead of
        // starting an activity.
        handler.startAuth(params("login"));
        assertEquals("Install the auth app to sign in with it.", dialog("sign-in, no auth app"));
        install("com.elbebex.auth.ui.AuthActivity");
        handler.startAuth(params("login"));
        // With only AuthActivity present, sign-in goes there and carries the params as a
        // serialized WkParamsConfig.
        Intent intent = started("sign-in, auth activity");
        assertEquals("wifi.intent.action.AUTH_MAIN", intent.getAction());
        assertEquals("USERINFO", ((WkParamsConfig) intent.getSerializableExtra("key_params_config")).scope);
        // Once the pay activity exists as well, sign-in goes to it instead, and the params travel
        // as a JSON string in the "params" extra.
        install("com.wifipay.sdk.app.WifiPayActivity");
        handler.startAuth(params("login"));
        assertTrue(started("sign-in, pay activity").getStringExtra("params").contains("\"scope\":\"USERINFO\""));
    }

    @Test
    public void payOpensThePayActivityOrAsksToUpdateTheAuthApp() {
        // Pay needs the pay activity, so having the auth activity alone is expected to ask for an
        // update.
        install("com.elbebex.auth.ui.AuthActivity");
        handler.startAuth(params("pay"));
        assertEquals("Update the auth app to pay with it.", dialog("pay, no pay activity"));
        install("com.wifipay.sdk.app.WifiPayActivity");
        handler.startAuth(params("pay"));
        assertTrue(started("pay").getStringExtra("params").contains("\"orderAmount\":\"6.00\""));
    }

    @Test
    public void theInstallDialogDownloadsTheAuthAppAsTheNetworkAllows() {
        handler.startAuth(params("pay"));
        assertEquals("Install the auth app to pay with it.", dialog("install dialog"));
        // With no network, accepting the install dialog ends the flow: the failure comes back as a
        // started intent that result() hands back to the handler.
        network(-1);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0x3ee, result("install dialog, no network").code);
        // On mobile data, accepting the install dialog shows a second dialog. On that dialog the
        // positive button cancels with the same code, and the negative one goes on to the
        // download.
        network(ConnectivityManager.TYPE_MOBILE);
        click(AlertDialog.BUTTON_POSITIVE);
        dialog("install dialog, mobile network");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0x3ee, result("install dialog, mobile network, cancel").code);
        click(AlertDialog.BUTTON_NEGATIVE);
        System.out.println("install dialog, mobile network, continue: " + ShadowToast.getTextOfLatestToast());
        // While the stored download is running, a new startAuth only shows a toast. After the
        // download fails, startAuth gives the failure code again instead of a dialog.
        download(DownloadManager.STATUS_RUNNING);
        handler.startAuth(params("pay"));
        assertEquals("The auth app is still downloading.", ShadowToast.getTextOfLatestToast());
        download(DownloadManager.STATUS_FAILED);
        handler.startAuth(params("pay"));
        assertEquals(0x3ee, result("install dialog, download failed").code);
    }

    @Test
    public void aFinishedDownloadOpensTheInstaller() throws Exception {
        handler.startAuth(params("login"));
        network(ConnectivityManager.TYPE_WIFI);
        // On Wi-Fi, accepting the dialog enqueues the download with no second dialog.
        click(AlertDialog.BUTTON_POSITIVE);
        DownloadManager.Request request = download(DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("http://127.0.0.1:8080/WiFiMasterKey.apk", shadowOf(request).getUri().toString());
        File apk = new File(shadowOf(request).getDestination().getPath());
        // The shadow never writes the file, so an empty one is made at the destination for the SDK
        // to find.
        apk.getParentFile().mkdirs();
        assertTrue(apk.createNewFile());
        // The same broadcast DownloadManager sends when a download ends, keyed by the request's
        // id.
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(request).getId());
        activity.sendBroadcast(done);
        Intent install = started("download");
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content: URI rather than a file: path.
        assertEquals("content", install.getData().getScheme());
        // With the file gone, the same broadcast starts nothing. The stored id is then expected to
        // point to a newly enqueued request.
        assertTrue(apk.delete());
        activity.sendBroadcast(done);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("download, file gone: " + ShadowToast.getTextOfLatestToast());
        assertNotSame(request, download(DownloadManager.STATUS_PENDING));
    }

    @Test
    public void theAuthAppsCodeComesBackUntilRelease() throws Exception {
        install("com.wifipay.sdk.app.WifiPayActivity");
        handler.startAuth(params("login"));
        started("answer");
        Intent message = new Intent("wifi.intent.action.AUTHSDK_MESSAGE").putExtra("auth_sdk_code", "AC0123456789");
        // Sent from the test's own activity, the code is expected to be ignored.
        activity.sendBroadcast(message);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("only the auth app may send the code", shadowOf(activity).getNextStartedActivity());
        // A context of the auth app's package sends the same broadcast. The result carries code 1
        // and the code string as its data.
        Context authApp = activity.createPackageContext(APP, 0);
        authApp.sendBroadcast(message);
        AuthResult result = result("answer, code");
        assertEquals(1, result.code);
        assertEquals("AC0123456789", result.data);
        // A code as short as "short" is expected to come back as code 1001 instead.
        authApp.sendBroadcast(new Intent("wifi.intent.action.AUTHSDK_MESSAGE").putExtra("auth_sdk_code", "short"));
        assertEquals(1001, result("answer, short code").code);
        // After release, no broadcast reaches the handler any more.
        handler.release();
        authApp.sendBroadcast(message);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("answer: after release " + shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theWebSignInPageAnswersOnTheMainThread() throws Exception {
        H5AuthView view = OpenApiFactory.createH5AuthView(activity);
        // Attaching the view to the activity gives it a window, like a real page.
        activity.setContentView(view);
        StringBuilder got = new StringBuilder();
        // Each callback appends to got. onSuccess also records whether it ran on the main thread.
        view.setAuthorizationCallback(new AuthCallback() {
            public void onSuccess(String message) {
                got.append("success " + message + (Looper.myLooper() == Looper.getMainLooper()) + ";");
            }

            public void onFailure(String message) {
                got.append("failure " + message + ";");
            }
        });
        view.start(params("login"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.webView.getSettings().getMixedContentMode());
        System.out.println("web sign-in: page " + shadowOf(view.webView).getLastLoadedUrl());
        // Progress below 100 keeps the bar visible, and 100 hides it.
        view.webView.getWebChromeClient().onProgressChanged(view.webView, 40);
        assertEquals(View.VISIBLE, view.progressBar.getVisibility());
        view.webView.getWebChromeClient().onProgressChanged(view.webView, 100);
        assertEquals(View.GONE, view.progressBar.getVisibility());
        Object client = shadowOf(view.webView).getJavascriptInterface("client");
        // The page calls the "client" JavaScript interface from a thread other than the main one,
        // as WebView does for JavaScript calls. The callback is expected to be posted to the main
        // looper, so it runs at the idle below.
        Thread page = new Thread(() -> ((WkRegisterInterface) client).onSuccess("token "));
        page.start();
        page.join();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(view.webView).getWebViewClient().onReceivedError(view.webView, -2, "net::ERR", null);
        System.out.println("web sign-in: " + got + " views " + view.getChildCount());
        // onSuccess("token ") appends "success " + "token " + "true" + ";" = "success token
        // true;". The error's description "net::ERR" then gives "failure net::ERR;".
        assertEquals("success token true;failure net::ERR;", got.toString());
        assertEquals(3, view.getChildCount());
    }
}
