/*
 * Starts a fixed Activity of another app by its explicit package and class name, passing the
 * params' type, appId and JSON as extras. If that app is not installed, startActivity throws
 * ActivityNotFoundException.
 */
package ee;

import android.app.Activity;
import android.content.Intent;

import com.elbebex.sdk.openapi.AuthParams;

public final class SdkLauncher {
    public static void launch(Activity activity, AuthParams params) {
        Intent intent = new Intent();
        intent.setClassName("com.snda.wifilocating", "com.wifipay.sdk.app.WifiPayActivity");
        intent.putExtra("type", params.type);
        intent.putExtra("appId", params.appId);
        intent.putExtra("params", params.paramsJson);
        activity.startActivity(intent);
    }
}
