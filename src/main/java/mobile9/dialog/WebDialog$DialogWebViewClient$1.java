package mobile9.dialog;

class WebDialog$DialogWebViewClient$1 implements WebDialog$EvalCallback {

    private final WebDialog$DialogWebViewClient owner;

    WebDialog$DialogWebViewClient$1(WebDialog$DialogWebViewClient owner) {
        this.owner = owner;
    }

    @Override
    public final void onResult(String result) {
        // Example: "Wallpapers | examplesite" becomes "Wallpapers |" and then "Wallpapers".
        String title = result.replaceAll("(?i)examplesite", "").trim();
        if (title.endsWith("|")) {
            title = title.replace("|", "").trim();
        }
        owner.owner.titleView.setText(title);
    }
}
