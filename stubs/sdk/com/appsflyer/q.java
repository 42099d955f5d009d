// Stand-in for the AppsFlyer debug logger.
package com.appsflyer;

import android.util.Log;

public class q {

    public static void a(String message) {
        Log.d(AppsFlyerLib.c, message);
    }
}
