/*
 * Stores the push switch and the set of family tags in the default shared preferences, and reports
 * notification opens to OneSignalBackend. Delivery itself does not happen here. init should run
 * before the other calls so the preferences come from the application context; getPrefs falls back
 * to App's context when init has not run. setEnabled writes the value first, then tells the single
 * registered listener.
 */
package mobile9.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

import mobile9.backend.OneSignalBackend;
import mobile9.core.App;

/**
 * Push notifications. Delivery is not rebuilt: the setting and the family tags are kept in the
 * preferences, and opens are tracked through OneSignalBackend.
 */
public class PushNotification {
    /**
     * Set by init to the application context, so this static field does not hold on to an
     * activity.
     */
    private static Context context;
    /**
     * Only one listener is kept: each call to setListener replaces the one before, and null
     * removes it.
     */
    private static PushNotification$Listener listener;

    public static void init(Context context) {
        PushNotification.context = context.getApplicationContext();
    }

    public static void setListener(PushNotification$Listener listener) {
        PushNotification.listener = listener;
    }

    public static boolean isEnabled() {
        return getPrefs().getBoolean("push_notification", true);
    }

    public static void setEnabled(boolean enabled) {
        getPrefs().edit().putBoolean("push_notification", enabled).apply();
        if (listener != null) {
            listener.onUpdateSwitchChanged(enabled);
        }
    }

    /**
     * Tags the device with the family, so pushes about it reach it.
     */
    public static void subscribe(String family) {
        // Copied into a new set before adding, because the set returned by getStringSet must not
        // be changed in place. A null family is ignored, and a tag that is already present writes
        // nothing.
        Set<String> tags = new HashSet<>(getPrefs().getStringSet("push_tags", new HashSet<String>()));
        if (family != null && tags.add(family)) {
            getPrefs().edit().putStringSet("push_tags", tags).apply();
        }
    }

    public static void trackOpened(final String notificationId) {
        if (notificationId == null || notificationId.isEmpty()) {
            return;
        }
        // The backend call runs on a new thread, so the caller never waits for the network.
        new Thread(new Runnable() {
            @Override
            public void run() {
                new OneSignalBackend().markOpened(notificationId);
            }
        }).start();
    }

    private static SharedPreferences getPrefs() {
        if (context == null) {
            context = App.getAppContext();
        }
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
