/*
 * Receives menu events: each settings switch passes its new state, the dropdown passes the cover's
 * chevron view, and an enabled menu item passes its id and selected flag.
 */
package mobile9.adapter;

import android.view.View;

/**
 * Callbacks from {@link mobile9.adapter.MenuAdapter}.
 */
public interface MenuAdapter$Listener {

    void onPushNotificationChanged(boolean checked);

    void onFamilyFilterChanged(boolean checked);

    void onDataSavingModeChanged(boolean checked);

    void onPreferGooglePlayChanged(boolean checked);

    void onDropdownClicked(View v);

    void onMenuItemClicked(String item, boolean checked);
}
