/*
 * Both sizes come from the display metrics of App's context, read again on each call, so
 * App.onCreate must have run first.
 */
package mobile9.common;

import android.util.DisplayMetrics;

import mobile9.core.App;

/**
 * The screen size in pixels.
 */
public class ScreenSize {

    public static int getWidth() {
        return getMetrics().widthPixels;
    }

    public static int getHeight() {
        return getMetrics().heightPixels;
    }

    private static DisplayMetrics getMetrics() {
        return App.getAppContext().getResources().getDisplayMetrics();
    }
}
