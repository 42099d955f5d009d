/*
 * Drives the loading, error and title views of a WebDialog from page events, sharing its fields
 * directly. onReceivedError records the failing URL in owner.failedUrl and shows the error panel.
 * onPageFinished checks that field: with no failure it reveals the page, then evaluates
 * document.title and document.cookie through owner.evaluateJs. The title is cleaned and shown, and
 * the cookies are copied into the Http client for the loaded URL.
 */
package mobile9.dialog;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mobile9.cronus.R;

import mobile9.core.Http;

public class WebDialog$DialogWebViewClient extends WebViewClient {

    final WebDialog owner;

    public WebDialog$DialogWebViewClient(WebDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        owner.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Flushes the WebView cookies to storage as each page finishes.
        CookieSyncManager.getInstance().sync();

        // onPageFinished still fires after a failed load, so this check keeps the error panel up
        // instead of showing the page.
        if (owner.failedUrl == null) {
            owner.webView.setVisibility(View.VISIBLE);
            owner.progressBar.setVisibility(View.GONE);

            owner.evaluateJs("document.title", new TitleCallback(this));
            owner.evaluateJs("document.cookie", new CookieCallback(this, url));
        } else {
            owner.titleView.setText("");
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        // WebDialog.onClick reloads this URL on retry and then sets the field back to null.
        owner.failedUrl = failingUrl;
        owner.progressBar.setVisibility(View.GONE);
        owner.webView.setVisibility(View.INVISIBLE);
        owner.errorLabel.setText(R.string.connection_problem);
        owner.errorDescription.setText(description);
        owner.errorView.setVisibility(View.VISIBLE);
    }

    private static class TitleCallback implements WebDialog$EvalCallback {

        private final WebDialog$DialogWebViewClient owner;

        TitleCallback(WebDialog$DialogWebViewClient owner) {
            this.owner = owner;
        }

        @Override
        public final void onResult(String result) {
            // Removes the site name in any letter case; if a separator is left at the end, every
            // "|" is removed. For example, "Wallpapers | Examplesite" becomes "Wallpapers |", then
            // "Wallpapers".
            String title = result.replaceAll("(?i)examplesite", "").trim();
            if (title.endsWith("|")) {
                title = title.replace("|", "").trim();
            }
            owner.owner.titleView.setText(title);
        }
    }

    private static class CookieCallback implements WebDialog$EvalCallback {

        private final WebDialog$DialogWebViewClient owner;
        private final String url;

        CookieCallback(WebDialog$DialogWebViewClient owner, String url) {
            this.owner = owner;
            this.url = url;
        }

        @Override
        public final void onResult(String result) {
            // sync cookie to our http client
            if (result != null) {
                Http.setCookies(url, result);
            }
        }
    }
}
