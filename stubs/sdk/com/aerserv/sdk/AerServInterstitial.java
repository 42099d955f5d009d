// Stand-in for the AerServ interstitial: it never loads, so a preload or a show reports AD_FAILED.
package com.aerserv.sdk;

public class AerServInterstitial implements AerServConfig.Killable {

    private final AerServConfig config;
    private boolean killed;

    public AerServInterstitial(AerServConfig config) {
        this.config = config;
        if (config.preload) {
            config.reportFailure(this);
        }
    }

    public void show() {
        config.reportFailure(this);
    }

    public void kill() {
        killed = true;
    }

    @Override
    public boolean isKilled() {
        return killed;
    }
}
