// Stand-in for the AerServ banner view: an empty view whose loads and shows report AD_FAILED.
package com.aerserv.sdk;

import android.app.Activity;
import android.widget.FrameLayout;

public class AerServBanner extends FrameLayout implements AerServConfig.Killable {

    private AerServConfig config;
    private boolean killed;

    public AerServBanner(Activity activity) {
        super(activity);
    }

    public void configure(AerServConfig config) {
        this.config = config;
        if (config.preload) {
            config.reportFailure(this);
        }
    }

    public void show() {
        if (config != null && !config.preload) {
            config.reportFailure(this);
        }
    }

    public void kill() {
        killed = true;
    }

    @Override
    public boolean isKilled() {
        return killed;
    }
}
