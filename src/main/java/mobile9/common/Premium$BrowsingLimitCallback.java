package mobile9.common;

import android.content.Context;

/**
 * Handed out when a member who is not premium reaches the browsing limit. check offers premium
 * and reports true as the second value only when the member is premium afterwards.
 */
public class Premium$BrowsingLimitCallback {
    private final Context context;

    Premium$BrowsingLimitCallback(Context context) {
        this.context = context;
    }

    public void check(Premium$Callback callback) {
        Premium.showPremiumDialog(context, callback);
    }
}
