package mobile9.dialog;

import mobile9.core.Http;

class WebDialog$DialogWebViewClient$2 implements WebDialog$EvalCallback {

    private final WebDialog$DialogWebViewClient owner;
    private final String url;

    WebDialog$DialogWebViewClient$2(WebDialog$DialogWebViewClient owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public final void onResult(String result) {
        // sync cookie to our http client
        if (result != null) {
            // The page has no cookies when the chrome client delivers an empty string, and that
            // empty string is still passed on.
            Http.setCookies(url, result);
        }

        new StringBuilder("Webview[").append(Integer.toHexString(owner.owner.hashCode())).append("], URL: ").append(url);
        new StringBuilder("Webview[").append(Integer.toHexString(owner.owner.hashCode())).append("], Cookies: ").append(result);
    }
}
