/*
 * Checks whether a package is installed by asking PackageManager for its info;
 * NameNotFoundException means it is not.
 */
package ea;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PackageUtil {
    public static boolean isAppInstalled(Context ctx, String pkg) {
        try {
            ctx.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
