/*
 * Catches the JavaScript alerts that WebDialog.evaluateJs produces and passes each value to the
 * callback waiting for it. The message has the form "<id>|<value>". The id is removed from the
 * owner's pendingCallbacks, and the rest of the message goes to that callback.
 */
package mobile9.dialog;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class WebDialog$DialogWebChromeClient extends WebChromeClient {

    final WebDialog owner;

    public WebDialog$DialogWebChromeClient(WebDialog owner) {
        this.owner = owner;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // The alert is confirmed at once, and returning true marks it handled, so no alert box is
        // shown.
        result.confirm();
        String[] parts = message.split("\\|");
        int cbId = 0;
        try {
            // A prefix that is not a number leaves cbId at 0, and 0 is never handed out as an id,
            // so no callback matches.
            cbId = Integer.parseInt(parts[0]);
        } catch (NumberFormatException e) {
            // ignore
        }
        WebDialog$EvalCallback cb = owner.pendingCallbacks.remove(cbId);
        if (cb != null) {
            StringBuilder builder = new StringBuilder();
            // The remaining parts are joined again because the value may itself contain "|". For
            // example, "3|a|b" gives id 3 and value "a|b".
            for (int i = 1; i < parts.length; i++) {
                if (i > 1) {
                    builder.append("|");
                }
                builder.append(parts[i]);
            }
            cb.onResult(builder.toString());
        }
        return true;
    }
}
