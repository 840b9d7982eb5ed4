/*
 * Reads and writes long values in a named, private SharedPreferences file.
 */
package ea;

import android.content.Context;

public final class PrefsUtil {
    public static long getLong(Context ctx, String file, String key, long defValue) {
        return ctx.getSharedPreferences(file, Context.MODE_PRIVATE).getLong(key, defValue);
    }

    public static void putLong(Context ctx, String file, String key, long value) {
        // apply writes to disk in the background, but getLong sees the new value at once.
        ctx.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putLong(key, value).apply();
    }
}
