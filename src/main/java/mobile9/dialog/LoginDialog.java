/*
 * Shows a login page in a WebDialog and turns a successful login into stored member data. If the
 * links are not loaded yet, the dialog first fetches them on the worker and loads the login URL
 * once the fetch succeeds. After each page finishes, a script result that is not empty goes to a
 * worker task, which parses it, stores the member and sets the flags. The task's result then
 * dismisses the dialog, and onDestroy reports both flags to the listener.
 */
package mobile9.dialog;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.google.gson.JsonParseException;
import com.mobile9.cronus.R;

import mobile9.backend.LinksBackend;
import mobile9.backend.MemberBackend;
import mobile9.backend.model.MemberUploadsResponse;
import mobile9.core.Analytics;
import mobile9.core.App;
import mobile9.core.Result;

/**
 * Dialog for displaying the login page.
 */

public class LoginDialog extends WebDialog {

    /**
     * onLoginSuccess is called from the login task before the member is stored, and
     * onLoginDialogClosed is called from onDestroy.
     */
    public static interface Listener {
        void onLoginSuccess();
        void onLoginDialogClosed(boolean loggedIn, boolean loginRequired);
    }

    public Listener listener;

    protected boolean loggedIn;

    /**
     * Starts true and is cleared only by a parsed login, so closing the dialog any other way
     * reports that login is still required.
     */
    protected boolean loginRequired = true;

    public LoginDialog() {
        super();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView.setText(R.string.login);
        webView.setWebViewClient(new LoginWebViewClient());
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.trackScreen(getClass().getSimpleName(), null);
    }

    @Override
    protected final void onInitialized() {
        if (!LinksBackend.isLoaded()) {
            worker.execute("login_dialog.links_get_items", null, this);
        }
        else {
            webView.loadUrl(LinksBackend.getLoginUrl());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (listener != null) {
            listener.onLoginDialogClosed(loggedIn, loginRequired);
        }
    }

    @Override
    public final Result runTask(String action, Bundle params) {
        super.runTask(action, params);
        if (action.equals("login_dialog.login")) {
            MemberUploadsResponse obj = null;
            try {
                final String value = params.getString("value");
                // A value that is not valid JSON for this response leaves obj null, so nothing is
                // stored and both flags keep their values.
                obj = App.getGson().fromJson(value, MemberUploadsResponse.class);
            }
            catch (JsonParseException e) {
                // do nothing
            }
            if (obj != null) {
                if (listener != null) {
                    listener.onLoginSuccess();
                }
                MemberBackend.setMember(obj.member);
                loginRequired = false;
                loggedIn = true;
            }
        }
        else if (action.equals("login_dialog.links_get_items")) {
            return LinksBackend.getInstance().getItems(params);
        }
        return null;
    }

    @Override
    public final void onTaskResult(String action, Result result) {
        super.onTaskResult(action, result);
        if (action.equals("login_dialog.login")) {
            // Dismisses after every login task, whether or not the value parsed, so any non-empty
            // script result closes the dialog.
            getDialog().dismiss();
        }
        else if (action.equals("login_dialog.links_get_items")) {
            // On a failed links fetch nothing is loaded and this callback does not retry.
            if (result.isSuccess()) {
                webView.loadUrl(LinksBackend.getLoginUrl());
            }
        }
    }

    public class LoginWebViewClient extends WebDialog$DialogWebViewClient {

        public LoginWebViewClient() {
            super(LoginDialog.this);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // A non-empty script result is the login response
            evaluateJs("", new WebDialog$EvalCallback() {
                @Override
                public void onResult(String value) {
                    if (!value.isEmpty()) {
                        Bundle params = new Bundle();
                        params.putString("value", value);
                        worker.execute("login_dialog.login", params, LoginDialog.this);
                    }
                }
            });
        }
    }
}
