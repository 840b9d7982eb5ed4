/*
 * Logs an exception, with its stack trace, at warning level.
 */
package ec;

import android.util.Log;

public final class ErrorLogger {
    public static void log(Exception e) {
        Log.w("ErrorLogger", e);
    }
}
