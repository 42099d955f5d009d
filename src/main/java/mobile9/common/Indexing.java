package mobile9.common;

import android.util.Log;

import com.google.android.gms.appindexing.Action;

/**
 * App Indexing of the file pages. The indexing service is not rebuilt: the actions are logged.
 */
public class Indexing {
    private static final String TAG = "Indexing";

    public static void start(Action action) {
        Log.d(TAG, "start " + action.type + " " + action.thing);
    }

    public static void end(Action action) {
        Log.d(TAG, "end " + action.type + " " + action.thing);
    }
}
