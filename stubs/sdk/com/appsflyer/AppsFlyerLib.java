// Stand-in for the AppsFlyer install-tracking SDK entry point: tracks nothing, keeps the log tag read by com.appsflyer.cache.a.
package com.appsflyer;

import android.app.Application;

public class AppsFlyerLib {

    public static String c = "AppsFlyer";

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private Application application;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void a(Application application) {
        this.application = application;
    }
}
