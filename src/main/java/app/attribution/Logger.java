package app.attribution;

import android.util.Log;

public class Logger {
    public static void logInfo(String theInfo) {
        if (!debugEnabled) {
            return;
        }
        Log.i("yc_sdk_oversea", theInfo);
    }

    public static void logWarning(String theWarning) {
        if (!debugEnabled) {
            return;
        }
        Log.w("yc_sdk_oversea", theWarning);
    }

    public static void logDebug(String theDebug) {
        if (!debugEnabled) {
            return;
        }
        Log.d("yc_sdk_oversea", theDebug);
    }

    public static void logException(Exception exception) {
        if (!debugEnabled) {
            return;
        }
        exception.printStackTrace();
    }

    public static boolean debugEnabled;
}
