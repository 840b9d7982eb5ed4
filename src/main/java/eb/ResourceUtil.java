/*
 * Looks up a resource id by type and name in the app's own package; the result is 0 when there is
 * no match.
 */
package eb;

import android.content.Context;

public final class ResourceUtil {
    public static int getResourceId(Context ctx, String type, String name) {
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }
}
