/*
 * Logs a throwable, with its stack trace, at error level under the tag reader.
 */
package util;

import android.util.Log;

public class ErrorReporter {
    public static void report(Throwable e) {
        Log.e("reader", "error", e);
    }
}
