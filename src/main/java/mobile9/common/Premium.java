package mobile9.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import mobile9.backend.MemberBackend;
import mobile9.backend.model.File;
import mobile9.backend.model.Member;
import mobile9.core.App;
import mobile9.dialog.PremiumDialog;

/**
 * Premium membership: the family filter, the browsing limit for members who are not premium and
 * the premium gate of files. The premium status comes from MemberBackend only.
 */
public class Premium {
    // Pages a member who is not premium may browse in a section or gallery list.
    private static final int PAGE_LIMIT = 10;
    // The status check waits up to 60 × 500 ms for a check in process.
    private static final int CHECK_TRIES = 60;
    private static final int CHECK_INTERVAL = 500;

    private static final List<Premium$FamilyFilterListener> familyFilterListeners = new ArrayList<>();

    public static boolean isPremium() {
        return MemberBackend.getPremiumStatus() == 2;
    }

    /**
     * The switch's state, on until a premium member turns it off.
     */
    public static boolean isFamilyFilterEnabled() {
        return getPrefs().getBoolean("family_filter", true);
    }

    /**
     * Filtered files stay locked while the filter is on or the member is not premium.
     */
    public static boolean isLocked() {
        return isFamilyFilterEnabled() || !isPremium();
    }

    /**
     * Stores the family filter. The listeners hear of a change that was allowed.
     */
    public static void setActive(boolean enabled) {
        if (enabled == isFamilyFilterEnabled()) {
            return;
        }
        getPrefs().edit().putBoolean("family_filter", enabled).apply();
        for (Premium$FamilyFilterListener listener : new ArrayList<>(familyFilterListeners)) {
            listener.onFamilyFilterChecked(true);
        }
    }

    public static void addFamilyFilterListener(Premium$FamilyFilterListener listener) {
        if (!familyFilterListeners.contains(listener)) {
            familyFilterListeners.add(listener);
        }
    }

    public static void removeFamilyFilterListener(Premium$FamilyFilterListener listener) {
        familyFilterListeners.remove(listener);
    }

    /**
     * Turning the filter on is always allowed; turning it off needs premium. The callback gets
     * (allowed, member changed while premium was offered).
     */
    public static void requestChange(Activity activity, boolean enabled, final Premium$Callback callback) {
        if (enabled || isPremium()) {
            callback.onResult(true, false);
            return;
        }
        final Member member = MemberBackend.getMember();
        showPremiumDialog(activity, new Premium$Callback() {
            @Override
            public void onResult(boolean status, boolean purchased) {
                callback.onResult(purchased, purchased && member != MemberBackend.getMember());
            }
        });
    }

    /**
     * Waits while a premium check is in process, then reports (status known, premium).
     */
    public static void check(Context context, final Premium$Callback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            int tries;

            @Override
            public void run() {
                int status = MemberBackend.getPremiumStatus();
                if (status == 1 && ++tries < CHECK_TRIES) {
                    handler.postDelayed(this, CHECK_INTERVAL);
                } else {
                    callback.onResult(status != 1, status == 2);
                }
            }
        });
    }

    /**
     * Files of kind "premium", and filtered files while they are locked, need premium: a member
     * who is not premium is offered it. The callback gets (allowed as is, purchased).
     */
    public static void checkFile(Activity activity, File file, Premium$Callback callback) {
        boolean premiumFile = "premium".equals(file.kind) || (file.ff && isLocked());
        if (!premiumFile || isPremium()) {
            callback.onResult(true, false);
        } else {
            showPremiumDialog(activity, callback);
        }
    }

    /**
     * Null while no limit applies; from the last free page on, the callback that offers premium.
     */
    public static Premium$BrowsingLimitCallback checkBrowsingLimit(Context context, int page) {
        if (isPremium() || page < PAGE_LIMIT) {
            return null;
        }
        return new Premium$BrowsingLimitCallback(context);
    }

    /**
     * Asks MemberBackend for the member's premium status again.
     */
    public static void refresh() {
        if (MemberBackend.isLoggedIn()) {
            MemberBackend.startPremiumCheck();
        }
    }

    /**
     * Shows PremiumDialog; the callback gets (false, upgraded) when it closes.
     */
    static void showPremiumDialog(Context context, final Premium$Callback callback) {
        if (!(context instanceof FragmentActivity) || ((FragmentActivity) context).isFinishing()) {
            callback.onResult(false, false);
            return;
        }
        PremiumDialog dialog = new PremiumDialog();
        dialog.listener = new PremiumDialog.Listener() {
            @Override
            public void onPremiumDialogClosed(boolean upgraded) {
                callback.onResult(false, upgraded && isPremium());
            }
        };
        try {
            dialog.show(((FragmentActivity) context).getSupportFragmentManager(), null);
        } catch (IllegalStateException e) {
            callback.onResult(false, false);
        }
    }

    private static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
    }
}
