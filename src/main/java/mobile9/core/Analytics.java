/*
 * Writes each call as one line to the Android log under the tag "Analytics". Screens, events and
 * the referrer are logged at info level, and errors at warning level.
 */
package mobile9.core;

import android.util.Log;

import java.util.Map;

/**
 * The analytics service is not rebuilt: screens, events and errors are written to the log.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    /**
     * The map is printed with its own toString, so a null map logs as "null".
     */
    public static void trackScreen(String screen, Map<String, String> info) {
        Log.i(TAG, "screen " + screen + " " + info);
    }

    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, "event " + category + " " + action + " " + label);
    }

    public static void logEvent(String event, Map<String, String> params) {
        Log.i(TAG, "event " + event + " " + params);
    }

    public static void logError(String type, String site, String message) {
        Log.w(TAG, "error " + type + " " + site + " " + message);
    }

    public static void setReferrer(String referrer) {
        Log.i(TAG, "referrer " + referrer);
    }
}
