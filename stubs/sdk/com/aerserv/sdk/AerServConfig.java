// Stand-in for the AerServ placement config: holds the placement and the listener the ads report to.
package com.aerserv.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AerServConfig {

    final Activity activity;
    final String placement;
    AerServEventListener listener;
    boolean preload;
    int refreshInterval;

    public AerServConfig(Activity activity, String placement) {
        this.activity = activity;
        this.placement = placement;
    }

    public AerServConfig setEventListener(AerServEventListener listener) {
        this.listener = listener;
        return this;
    }

    public AerServConfig setPreload(boolean preload) {
        this.preload = preload;
        return this;
    }

    public AerServConfig setRefreshInterval(int seconds) {
        this.refreshInterval = seconds;
        return this;
    }

    /**
     * No ad is ever served: every load or show ends in AD_FAILED, reported on the main thread
     * unless the ad was killed by then.
     */
    void reportFailure(final Killable ad) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null && !ad.isKilled()) {
                    List<Object> args = new ArrayList<Object>();
                    args.add("No ad available for placement " + placement);
                    listener.onAerServEvent(AerServEvent.AD_FAILED, args);
                }
            }
        });
    }

    interface Killable {
        boolean isKilled();
    }
}
