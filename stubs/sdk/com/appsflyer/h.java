// Stand-in for the AppsFlyer install-tracking SDK entry point: tracks nothing, keeps the log tag read by com.appsflyer.cache.a.
package com.appsflyer;

import android.app.Application;

public class h {

    public static String c = "AppsFlyer";

    private static final h instance = new h();

    private Application application;

    public static h a() {
        return instance;
    }

    public void a(Application application) {
        this.application = application;
    }
}
