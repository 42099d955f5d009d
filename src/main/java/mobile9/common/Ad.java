/*
 * Keeps one process-wide set of ad objects in static fields: a refreshing banner, a text
 * interstitial and a rewarded video interstitial, all built from the Activity stored by
 * initAerServ. initAerServ must run before the load and show calls, since both load methods and
 * banner creation need a stored activity; it also starts the first video preload. Interstitials
 * preload through SDK event listeners that set the loaded flags, schedule reloads after failure or
 * dismissal, and report once to a caller-supplied listener. release kills the ad objects and drops
 * both contexts. trackTorvito separately starts a tracking service once, remembered by a flag in
 * default shared preferences.
 */
package mobile9.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.aerserv.sdk.AerServBanner;
import com.aerserv.sdk.AerServConfig;
import com.aerserv.sdk.AerServEvent;
import com.aerserv.sdk.AerServEventListener;
import com.aerserv.sdk.AerServInterstitial;
import com.aerserv.sdk.AerServSdk;
import com.aerserv.sdk.dao.VideoFileCache;
import com.torvito.TorvitoAdTrackingService;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.Orientation;
import com.vungle.publisher.VunglePub;

import java.util.List;

import mobile9.util.Utils;

public class Ad {

    /**
     * Set by initVungle and passed to VideoFileCache.clearCache in release.
     */
    private static Context appContext;
    private static Activity activity;

    /**
     * Counted only on show requests made while the ad is ready, and never reset, so the show
     * thresholds run across the process lifetime.
     */
    private static int interstitialCounter = 0;
    private static int videoCounter = 0;

    static AerServBanner banner;
    static AerServInterstitial interstitial;
    static AerServInterstitial videoInterstitial;

    /**
     * Each is set false when a new instance starts loading and true on PRELOAD_READY; the show
     * methods refuse to show until it is true.
     */
    static boolean videoLoaded;
    static boolean interstitialLoaded;

    /**
     * listener belongs to the last showVideo caller and is cleared after its first callback;
     * dismissListener is told once when the text interstitial is dismissed.
     */
    static InterstitialListener listener;
    static InterstitialListener dismissListener;

    /**
     * Keeps the context for release, then asks for auto-rotation only when the global config is
     * returned.
     */
    public static void initVungle (Context context) {
        appContext = context;
        VunglePub.getInstance().init(appContext, "YOUR_VUNGLE_APP_ID");
        AdConfig globalConfig = VunglePub.getInstance().getGlobalAdConfig();
        if (globalConfig != null) {
            globalConfig.setOrientation(Orientation.autoRotate);
        }
    }

    /**
     * The activity is stored before loadVideoInterstitial, which returns early without one.
     */
    public static void initAerServ(Activity act) {
        activity = act;
        AerServSdk.init(activity, "YOUR_AERSERV_APP_ID");
        loadVideoInterstitial();
    }

    /**
     * An existing banner is moved into the container; otherwise one is built only when the
     * container is attached and the activity and its contexts exist. An Android view can have only
     * one parent, so it is removed from its old parent before addView, which would otherwise
     * throw.
     */
    public static void showBanner(ViewGroup container) {
        if (container == null || container.getContext() == null) {
            return;
        }
        if (banner != null) {
            ViewGroup parent = (ViewGroup) banner.getParent();
            if (parent != null) {
                parent.removeView(banner);
            }
            container.addView(banner);
        } else if (container != null && container.getParent() != null
                && activity != null && activity.getApplicationContext() != null && activity.getBaseContext() != null) {
            if (banner == null) {
                banner = new AerServBanner(activity);
                AerServConfig config = new AerServConfig(activity, "YOUR_BANNER_PLACEMENT_ID");
                config.setEventListener(new AerServEventListener() {
                    @Override
                    public final void onAerServEvent(AerServEvent aerServEvent, List<Object> list) {
                    }
                });
                config.setRefreshInterval(120);
                config.setPreload(true);
                banner.configure(config);
            } else {
                ViewGroup parent = (ViewGroup) banner.getParent();
                if (parent != null) {
                    parent.removeView(banner);
                }

            }
            container.addView(banner);
            banner.show();
        }
    }

    /**
     * Does nothing while an interstitial instance exists or after release. A new one is loaded
     * only after the old one is dropped.
     */
    public static void loadInterstitial() {
        // Clearing the flag keeps showInterstitial from using this new instance until it reports
        // PRELOAD_READY.
        if (interstitial == null && activity != null) {
            interstitialLoaded = false;
            AerServConfig config = new AerServConfig(activity, "YOUR_INTERSTITIAL_PLACEMENT_ID");
            config.setPreload(true);
            config.setEventListener(new AerServEventListener() {
                @Override
                public final void onAerServEvent(AerServEvent aerServEvent, List<Object> list) {
                    switch (aerServEvent) {
                        case PRELOAD_READY:
                            interstitialLoaded = true;
                            break;
                        case AD_FAILED:
                            // After 20,000 ms (1000 × 20) the failed instance is killed and nulled
                            // on the main thread, so loadInterstitial passes its null check and
                            // builds a new one.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (interstitial != null) {
                                        interstitial.kill();
                                        interstitial = null;
                                    }
                                    loadInterstitial();
                                }
                            }, 1000L * 20);
                            break;
                        // The dismissed instance is dropped now and a new one is loaded 20 s
                        // later.
                        case AD_DISMISSED:
                            if (dismissListener != null) {
                                dismissListener.onAdClosed();
                                dismissListener = null;
                            }
                            interstitial = null;
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadInterstitial();
                                }
                            }, 1000 * 20L);
                            break;
                        default:
                            break;
                    }
                }
            });
            interstitial = new AerServInterstitial(config);
        }
    }

    // shows the interstitial on the 2nd and on every 5th request
    public static boolean showInterstitial() {
        boolean shown = false;
        // Requests made while no ad is ready do not advance the counter: if the ad becomes ready
        // only at the third request, that request counts as 1.
        if (interstitial != null && interstitialLoaded) {
            interstitialCounter++;
            boolean should = interstitialCounter > 0 && (interstitialCounter == 2 || interstitialCounter % 5 == 0);
            if (should) {
                // No dismiss callback is attached to this showing.
                dismissListener = null;
                interstitial.show();
                shown = true;
            }
        }
        return shown;
    }

    /**
     * Follows the same pattern as loadInterstitial, but completion, reward and close each kill the
     * instance and start a fresh preload at once instead of after a delay.
     */
    static void loadVideoInterstitial() {
        if (videoInterstitial == null && activity != null) {
            videoLoaded = false;
            AerServConfig config =
                    (new AerServConfig(activity, "YOUR_VIDEO_PLACEMENT_ID")).
                            setPreload(true).setEventListener(new AerServEventListener() {
                        @Override
                        public final void onAerServEvent(AerServEvent event, List<Object> list) {
                            switch (event) {
                                case VIDEO_COMPLETED:
                                    if (videoInterstitial != null) {
                                        videoInterstitial.kill();
                                        videoInterstitial = null;
                                        loadVideoInterstitial();
                                    }
                                    break;
                                case VIDEO_START:
                                    if (listener != null) {
                                    }
                                    break;
                                // The reward is reported and the listener cleared, so a later
                                // AD_COMPLETED for the same showing does not also call onAdClosed.
                                case VC_REWARDED:
                                    if (listener != null) {
                                        listener.onRewarded();
                                        listener = null;
                                    }
                                    if (videoInterstitial != null) {
                                        videoInterstitial.kill();
                                        videoInterstitial = null;
                                        loadVideoInterstitial();
                                    }
                                    break;
                                case AD_COMPLETED:
                                    if (listener != null) {
                                        listener.onAdClosed();
                                        listener = null;
                                    }
                                    if (videoInterstitial != null) {
                                        videoInterstitial.kill();
                                        videoInterstitial = null;
                                        loadVideoInterstitial();
                                    }
                                    break;
                                case PRELOAD_READY:
                                    videoLoaded = true;
                                    break;
                                case AD_FAILED:
                                    // Retries after 20 s only when the network is available;
                                    // otherwise no further retry is scheduled and the field stays
                                    // null until loadVideoInterstitial runs again.
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (videoInterstitial != null) {
                                                videoInterstitial.kill();
                                                videoInterstitial = null;
                                            }
                                            if (Utils.isNetworkAvailable()) {
                                                loadVideoInterstitial();
                                            }
                                        }
                                    }, 1000L * 20);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
            videoInterstitial = new AerServInterstitial(config);
        }
    }

    /**
     * Counted variant: shows only on the qualifying request numbers.
     */
    public static boolean showVideoAd(InterstitialListener dismissListener) {
        return showVideo(false, dismissListener);
    }

    public static boolean showVideo(boolean ignoreCount, InterstitialListener dismissListener) {
        boolean shown = false;
        if (videoInterstitial != null && videoLoaded) {
            // With ignoreCount the video shows whenever loaded and the counter is untouched;
            // otherwise the counter is pre-incremented, so ready requests 1, 2, 3, 4, 5 show on 2
            // and 5, then on 10.
            boolean should = ignoreCount ? true : ++videoCounter > 0 && (videoCounter == 2 || videoCounter % 5 == 0);
            if (should) {
                // Replaces any earlier caller's listener; the event handler calls it for the
                // reward or close of this showing.
                Ad.listener = dismissListener;
                videoInterstitial.show();
                shown = true;
            }
        }
        return shown;
    }

    /**
     * Banner removal is posted to the main looper because it touches the view tree; the
     * interstitials are killed at once. The contexts are nulled last because clearCache still
     * takes appContext.
     */
    public static void release() {
        if (banner != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public final void run() {
                    ViewGroup parent = (ViewGroup) banner.getParent();
                    if (parent != null) {
                        parent.removeView(banner);
                    }
                    banner.kill();
                    banner = null;
                }
            });
        }
        if (interstitial != null) {
            interstitial.kill();
            interstitial = null;
        }
        if (videoInterstitial != null) {
            videoInterstitial.kill();
            videoInterstitial = null;
            VideoFileCache.clearCache(appContext);
        }
        if (listener != null) {
            listener = null;
        }
        activity = null;
        appContext = null;
    }

    /**
     * Callbacks from the video ad: onRewarded when the reward is earned, onAdClosed when the ad
     * completes without a reward having been reported first.
     */
    public interface InterstitialListener {
        public void onRewarded();
        public void onAdClosed();
    }

    /**
     * The flag is written only after the service is started, so calls made while offline try again
     * on a later call.
     */
    public static void trackTorvito(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean tracked = prefs.getBoolean("torvito_tracked", false);
        if (tracked) {
            return;
        }
        if (Utils.isNetworkAvailable()) {
            Intent intent = new Intent(context, TorvitoAdTrackingService.class);
            context.startService(intent);
            prefs.edit().putBoolean("torvito_tracked", true).apply();
        }
    }
}
