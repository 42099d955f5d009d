// Stand-in for the Vungle video ad SDK: no ads are served; it keeps the app id and one global AdConfig.
package com.vungle.publisher;

import android.content.Context;

public class VunglePub {

    private static final VunglePub instance = new VunglePub();

    private final AdConfig globalAdConfig = new AdConfig();
    private String appId;

    public static VunglePub getInstance() {
        return instance;
    }

    public void init(Context context, String appId) {
        this.appId = appId;
    }

    public AdConfig getGlobalAdConfig() {
        return globalAdConfig;
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
