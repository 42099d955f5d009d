// Stand-in for the AerServ ad SDK entry point: ads are not served here, so init only records the app id.
package com.aerserv.sdk;

import android.app.Activity;

public class AerServSdk {

    static String appId;

    public static void init(Activity activity, String id) {
        appId = id;
    }
}
