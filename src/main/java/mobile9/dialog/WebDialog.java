/*
 * Base dialog that hosts a WebView with a title, a progress bar and an error panel with retry;
 * subclasses load their content in onInitialized. The first onStart runs a background task that
 * calls Http.init, and onTaskResult then calls onInitialized. The web and chrome clients defined
 * alongside share failedUrl and pendingCallbacks with this class. evaluateJs sends results back
 * through an alert that the chrome client intercepts. Cookie syncing is active between onResume
 * and onPause.
 */
package mobile9.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobile9.cronus.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import mobile9.core.BackgroundWorker;
import mobile9.core.BackgroundWorker$Callbacks;
import mobile9.core.Http;
import mobile9.core.Result;

public abstract class WebDialog extends AppCompatDialogFragment implements View.OnClickListener, BackgroundWorker$Callbacks {

    protected TextView titleView;
    protected WebView webView;
    protected ProgressBar progressBar;
    protected View errorView;
    protected TextView errorLabel;
    protected TextView errorDescription;
    protected Button retryButton;
    protected BackgroundWorker worker;

    /**
     * onCreate adds this instance's hash code in hex (for example "web_dialog.init.1a2b"), so
     * runTask and onTaskResult react only to this dialog's own task.
     */
    private String taskKey = "web_dialog.init";
    /**
     * Keeps the init task to one run even though onStart runs again each time the dialog returns
     * to view.
     */
    private boolean started;

    String failedUrl;
    /**
     * incrementAndGet returns 1 first, so id 0 is never used.
     */
    private AtomicInteger callbackCounter = new AtomicInteger(0);
    /**
     * Entries are removed only when their alert arrives.
     */
    Map<Integer, WebDialog$EvalCallback> pendingCallbacks = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, getTheme());

        // The cookie manager is created here because onResume, onPause and the web client all call
        // getInstance later.
        CookieSyncManager.createInstance(getContext());
        taskKey = String.format("%s.%s", taskKey, Integer.toHexString(hashCode()));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            // Resizes the dialog when the soft keyboard opens, instead of letting it cover the
            // content.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_web, container, false);

        titleView = (TextView) rootView.findViewById(R.id.title);
        webView = (WebView) rootView.findViewById(R.id.web);
        progressBar = (ProgressBar) rootView.findViewById(R.id.loading_indicator);
        errorView = rootView.findViewById(R.id.error);
        errorLabel = (TextView) rootView.findViewById(R.id.error_label);
        errorDescription = (TextView) rootView.findViewById(R.id.error_description);
        retryButton = (Button) rootView.findViewById(R.id.retry);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView.setWebViewClient(new WebDialog$DialogWebViewClient(this));
        webView.setWebChromeClient(new WebDialog$DialogWebChromeClient(this));
        // evaluateJs needs JavaScript to be enabled.
        webView.getSettings().setJavaScriptEnabled(true);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        worker = new BackgroundWorker(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!started) {
            started = true;
            // The worker is created in onActivityCreated, which runs before onStart.
            worker.execute(taskKey, null, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Retry is wired only between onResume and onPause.
        retryButton.setOnClickListener(this);
        CookieSyncManager.getInstance().sync();
    }

    @Override
    public void onPause() {
        super.onPause();

        retryButton.setOnClickListener(null);
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // Frees the WebView's resources once the fragment is destroyed.
            webView.destroy();
        }
    }

    // The result comes back through an alert as "<id>|<value>"
    protected final void evaluateJs(String statement, WebDialog$EvalCallback callback) {
        int callbackId = callbackCounter.incrementAndGet();
        pendingCallbacks.put(callbackId, callback);
        // For id 5 and the statement document.title, this builds an alert of '5|' plus the title.
        // The statement is pasted in as is, so it must be a single JavaScript expression.
        String javascript = "javascript:alert((function(){return '" + callbackId + "|' + " + statement + "})())";
        webView.loadUrl(javascript);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.retry) {
            errorView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // Clearing failedUrl lets the next onPageFinished show the page instead of the error
            // state.
            webView.loadUrl(failedUrl);
            failedUrl = null;
        }
    }

    @Override
    public Result runTask(String key, Bundle args) {
        if (key.equals(taskKey)) {
            // Runs on the worker thread; returning null means onTaskResult receives a null result.
            Http.init();
        }
        return null;
    }

    @Override
    public void onTaskResult(String key, Result result) {
        if (key.equals(taskKey)) {
            onInitialized();
        }
    }

    protected abstract void onInitialized();

}
