/*
 * Connectivity checks on the device's active network.
 */
package ea;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class PermissionUtil {
    /**
     * A type of -1 accepts any connected network; otherwise the active network must be of that
     * ConnectivityManager type. When there is no active network, getActiveNetworkInfo is null and
     * the result is false.
     */
    private static boolean isConnected(Context ctx, int type) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && (type < 0 || info.getType() == type);
    }

    public static boolean isNetworkAvailable(Context ctx) {
        return isConnected(ctx, -1);
    }

    public static boolean isMobileNetwork(Context ctx) {
        return isConnected(ctx, ConnectivityManager.TYPE_MOBILE);
    }
}
