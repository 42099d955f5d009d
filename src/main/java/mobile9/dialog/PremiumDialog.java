package mobile9.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.gson.JsonParseException;
import com.mobile9.cronus.R;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import mobile9.adapter.MenuAdapter;
import mobile9.backend.LinksBackend;
import mobile9.backend.MemberBackend;
import mobile9.backend.model.PremiumResponse;
import mobile9.common.Ad;
import mobile9.common.Premium;
import mobile9.common.Premium$Callback;
import mobile9.core.Analytics;
import mobile9.core.App;
import mobile9.core.Result;
import mobile9.util.Utils;

/**
 * Dialog for displaying Premium Membership screen.
 */

public class PremiumDialog extends WebDialog implements DialogInterface.OnKeyListener {
    /**
     * Receives upgraded from onDestroy, which is true only after onUpgradeSuccess or after a login
     * that finds a premium status of 2.
     */
    public static interface Listener {
        public void onPremiumDialogClosed(boolean upgraded);
    }

    public Listener listener;

    /**
     * Set from a purchase response's cancel flag, or when a required login is abandoned. A
     * cancelled failure closes the dialog without the failure toast.
     */
    boolean cancelled;
    boolean upgraded;
    /**
     * Holds two one-shot flags: video_ad_watched, set by the video reward callback, and
     * incentivized_ad_opened, set before a store link is opened. onResume clears each flag once it
     * has acted on it.
     */
    SharedPreferences prefs;
    /**
     * Non-null only while a premium check is pending; the check callback and the back-key
     * confirmation both dismiss it and set it to null.
     */
    ProgressDialog progressDialog;

    public PremiumDialog() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not cancelable, so back presses and outside touches do not close the dialog directly;
        // onKey asks for confirmation instead.
        setCancelable(false);
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        // Sends the back key to onKey, which consumes it and shows a close confirmation.
        dialog.setOnKeyListener(this);
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView.setText(R.string.premium_member);
        webView.setWebViewClient(new PremiumWebViewClient());
    }

    @Override
    public void onResume() {
        super.onResume();
        Map<String, String> params = new LinkedHashMap<>();
        // The branches are checked in priority order: a rewarded video first, then a return from a
        // store link, then the stored premium status. Each flag is cleared as soon as it is read,
        // so its branch runs once per event.
        final boolean videoAdWatched = prefs.getBoolean("video_ad_watched", false);
        if (videoAdWatched) {
            prefs.edit().putBoolean("video_ad_watched", false).apply();
            final String url = LinksBackend.getUrl("video", null);
            webView.loadUrl(url);
            params.put("watch_video", "true");
        }
        else if (prefs.getBoolean("incentivized_ad_opened", false)) {
            params.put("incent_ad_opened", "true");
            prefs.edit().putBoolean("incentivized_ad_opened", false).apply();
            final Map<String, String> extraParams = new HashMap<>();
            extraParams.put("", "1");
            final String url = LinksBackend.getUrl("", extraParams);
            webView.loadUrl(url);
        }
        else {
            // 1: purchase in process, 2: premium member
            switch (MemberBackend.getPremiumStatus()) {
                case 1:
                    params.put("status", "in_process");
                    // While the status stays 1, every resume starts a new check and shows the
                    // progress dialog again.
                    showPremiumCheck();
                    break;
                case 2:
                    params.put("status", "premium");
                    // A status of 2 upgrades at once, so the dialog shows the success toast and
                    // closes during its own resume.
                    onUpgradeSuccess();
                    break;
                default:
                    params.put("status", "non_premium");
                    break;
            }
        }
        // Exactly one key is added on each resume, and the LinkedHashMap keeps the logged keys in
        // insertion order.
        Analytics.trackScreen(getClass().getSimpleName(), params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setOnKeyListener(null);
        }
        if (listener != null) {
            listener.onPremiumDialogClosed(upgraded);
        }
    }

    @Override
    protected final void onInitialized() {
        // Without loaded links the premium URL is not available, so the links are fetched on the
        // worker and onTaskResult loads the page if the fetch succeeds.
        if (!LinksBackend.isLoaded()) {
            Bundle params = null;
            worker.execute("premium_web_dialog.links_get_items", params, this);
        } else {
            webView.loadUrl(LinksBackend.getPremiumUrl());
        }
    }

    private void watchVideoAd() {
        // A false return from showVideo is treated as no video being available. The reward
        // callback only sets a preference flag, and the next onResume acts on it by loading the
        // video URL.
        if (!Ad.showVideo(true, new Ad.InterstitialListener() {
            @Override
            public void onAdClosed() {
            }

            @Override
            public void onRewarded() {
                prefs.edit().putBoolean("video_ad_watched", true).apply();
            }
        })) {
            new AlertDialog.Builder(getContext())
                    .setMessage(getString(R.string.no_video_available))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    final void showPremiumCheck() {
        Context context = getContext();
        // getContext is null once the fragment is detached, and the application context is used
        // instead so the check can still run.
        if (context == null) {
            context = App.getAppContext();
        }
        progressDialog = new ProgressDialog(context, R.style.AppTheme_Dialog);
        progressDialog.setMessage(getString(R.string.checking_premium_status));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // The progress dialog shares onKey, so pressing back during the check asks whether to
        // close instead of dropping the check.
        progressDialog.setOnKeyListener(this);
        progressDialog.show();
        MemberBackend.startPremiumCheck();
        Premium.check(context, new Premium$Callback() {
            @Override
            public void onResult(boolean status, boolean premium) {
                // progressDialog is already null if the back confirmation closed it first.
                if (progressDialog != null) {
                    progressDialog.setOnKeyListener(null);
                    // dismiss throws IllegalArgumentException when the progress dialog's window is
                    // already gone. The exception is ignored, and the reference is cleared either
                    // way.
                    try {
                        progressDialog.dismiss();
                    }
                    catch (IllegalArgumentException e) {
                        // do nothing
                    }
                    progressDialog = null;
                }
                if (premium) {
                    onUpgradeSuccess();
                }
                else {
                    upgraded = false;
                    Context context = getContext();
                    // Once the dialog is closed there is no window to show the retry in.
                    if (context == null) {
                        return;
                    }
                    // Try again reruns the whole check with a new progress dialog, while Close
                    // dismisses this dialog with upgraded still false.
                    new AlertDialog.Builder(context, R.style.AppTheme_Dialog)
                            .setMessage(R.string.unable_check_premium_status)
                            .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showPremiumCheck();
                                }
                            })
                            .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dismiss();
                                }
                            })
                            .show();
                }
            }
        });
    }

    final void onUpgradeSuccess() {
        // Set before dismiss so that onDestroy reports true to the listener.
        upgraded = true;
        Context context = getContext();
        if (context == null) {
            context = App.getAppContext();
        }
        Toast.makeText(context, R.string.upgrade_successful, Toast.LENGTH_LONG).show();
        dismiss();
    }

    @Override
    public final Result runTask(String action, Bundle params) {
        super.runTask(action, params);
        // Only the links fetch runs as a task here; any other action returns null after the
        // superclass call.
        if (action.equals("premium_web_dialog.links_get_items")) {
            return LinksBackend.getInstance().getItems(params);
        }
        return null;
    }

    @Override
    public final void onTaskResult(String action, Result result) {
        super.onTaskResult(action, result);
        if (action.equals("premium_web_dialog.links_get_items")) {
            // A failed fetch leaves the premium page unloaded, and this callback does not retry.
            if (result.isSuccess()) {
                webView.loadUrl(LinksBackend.getPremiumUrl());
            }
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean consumed = false;
        // Every back event is consumed, both down and up, but only ACTION_DOWN shows the
        // confirmation, so one press opens one prompt.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            consumed = true;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                Context context = getContext();
                if (context != null) {
                    new AlertDialog.Builder(context)
                            .setMessage(R.string.confirm_close_dialog)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Closing during a check first tears down the progress dialog
                                    // and its key listener, then dismisses this dialog.
                                    if (progressDialog != null) {
                                        progressDialog.setOnKeyListener(null);
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                    }
                                    dismiss();
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .show();
                }
            }
        }
        return consumed;
    }

    private class PremiumWebViewClient extends WebDialog$DialogWebViewClient {

        PremiumWebViewClient() {
            super(PremiumDialog.this);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Starts as handled; only URLs that are neither intent links nor store links are left
            // to the base client to decide.
            boolean handled = true;
            if (url.equals("intent://watch_video")) {
                watchVideoAd();
            }
            else if (url.startsWith("intent://login")) {
                // A login link without member=1 shows a warning that login is needed before
                // buying, and the login dialog opens in both cases.
                if (!url.contains("member=1")) {
                    Toast.makeText(getContext(), R.string.login_before_purchase_premium, Toast.LENGTH_SHORT).show();
                }
                LoginDialog loginDialog = new LoginDialog();
                loginDialog.listener = new LoginDialog.Listener() {
                    @Override
                    public void onLoginDialogClosed(boolean loggedIn, boolean loginRequired) {
                        // The callback can arrive after this dialog is detached, so it does
                        // nothing when there is no context or activity.
                        if (getContext() != null && getActivity() != null) {
                            // After a login, a status of 2 closes the dialog as upgraded;
                            // otherwise the premium page is reloaded, fetching the links first if
                            // they are missing. Without a login, and while login is still
                            // required, the dialog closes as cancelled.
                            if (loggedIn) {
                                if (MemberBackend.getPremiumStatus() == 2) {
                                    upgraded = true;
                                    cancelled = false;
                                    // dismissAllowingStateLoss is used because this callback can
                                    // run after the activity has saved its state.
                                    dismissAllowingStateLoss();
                                }
                                else if (LinksBackend.isLoaded()) {
                                    webView.loadUrl(LinksBackend.getPremiumUrl());
                                }
                                else {
                                    worker.execute("premium_web_dialog.links_get_items", null, PremiumDialog.this);
                                }
                            }
                            else if (loginRequired) {
                                cancelled = true;
                                dismissAllowingStateLoss();
                            }
                        }
                    }

                    @Override
                    public void onLoginSuccess() {
                        MenuAdapter.reregisterMemberListener();
                    }
                };
                loginDialog.show(getFragmentManager(), null);
            }
            else {
                // A URL that maps to a store link stops the page load and opens the store. It also
                // records incentivized_ad_opened, so the next onResume takes its incentivized
                // branch.
                String marketUrl = Utils.toMarketUrl(url);
                if (marketUrl != null) {
                    webView.stopLoading();
                    prefs.edit().putBoolean("incentivized_ad_opened", true).apply();
                    Utils.openUri(marketUrl);
                }
                else {
                    handled = super.shouldOverrideUrlLoading(view, url);
                }
            }
            return handled;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // A non-empty script result is the purchase response
            evaluateJs("", new WebDialog$EvalCallback() {
                @Override
                public void onResult(String value) {
                    if (!value.isEmpty()) {
                        PremiumResponse response = null;
                        try {
                            // JSON that cannot be parsed leaves response null, which counts as a
                            // failure.
                            response = App.getGson().fromJson(value, PremiumResponse.class);
                        }
                        catch (JsonParseException e) {
                            // do nothing
                        }
                        boolean success;
                        if (response != null) {
                            // Either success or premium_pass counts as success and starts the
                            // premium check instead of upgrading directly. Only the remaining
                            // responses read the cancel flag.
                            if (response.success) {
                                success = true;
                            }
                            else if (response.premium_pass) {
                                success = true;
                            }
                            else {
                                cancelled = response.cancel;
                                success = false;
                            }
                        }
                        else {
                            success = false;
                        }
                        if (success) {
                            showPremiumCheck();
                        }
                        else {
                            // A cancelled purchase closes silently, and any other failure shows a
                            // toast first. In both cases the dialog closes with upgraded
                            // unchanged.
                            if (!cancelled) {
                                Context context = getContext();
                                if (context == null) {
                                    context = App.getAppContext();
                                }
                                Toast.makeText(context, R.string.premium_purchase_failed, Toast.LENGTH_SHORT).show();
                            }
                            dismiss();
                        }
                    }
                }
            });
        }
    }
}
