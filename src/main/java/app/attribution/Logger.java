/*
 * Writes Android log lines under one fixed tag, and prints exception stack traces, only while the
 * static debugEnabled flag is true. The flag is false until a caller sets it, so all logging is
 * off by default.
 */
package app.attribution;

import android.util.Log;

public class Logger {
    public static void logInfo(String message) {
        if (!debugEnabled) {
            return;
        }
        Log.i("yc_sdk_oversea", message);
    }

    public static void logWarning(String message) {
        if (!debugEnabled) {
            return;
        }
        Log.w("yc_sdk_oversea", message);
    }

    public static void logDebug(String message) {
        if (!debugEnabled) {
            return;
        }
        Log.d("yc_sdk_oversea", message);
    }

    public static void logException(Exception exception) {
        if (!debugEnabled) {
            return;
        }
        exception.printStackTrace();
    }

    public static boolean debugEnabled;
}
