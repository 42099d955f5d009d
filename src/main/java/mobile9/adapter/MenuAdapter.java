/*
 * Drives a menu RecyclerView whose rows are model objects in items, which buildItems rebuilds and
 * getItemViewType maps to seven view types. Every row view sends its clicks and switch changes to
 * this adapter, and the adapter forwards them to one MenuAdapter$Listener. Settings rows are
 * captured into fields when they are bound, so the adapter can change their switches later: it
 * disables a switch when it is toggled, setFamilyFilterChecked enables family filter again, and
 * the connectivity receiver enables push only while a network is active. The constructor registers
 * that receiver and makes the adapter MemberBackend's listener, and a member change rebuilds the
 * rows on the main thread.
 */
package mobile9.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.mobile9.cronus.R;

import java.util.ArrayList;
import java.util.List;

import mobile9.adapter.holder.MenuViewHolder;
import mobile9.adapter.model.MenuCopyright;
import mobile9.adapter.model.MenuCover;
import mobile9.adapter.model.MenuItem;
import mobile9.adapter.model.MenuSeparator;
import mobile9.adapter.model.MenuSettings;
import mobile9.adapter.model.MenuUpdate;
import mobile9.adapter.model.MenuUpgrade;
import mobile9.backend.LinksBackend;
import mobile9.backend.MemberBackend;
import mobile9.backend.MemberBackend$Listener;
import mobile9.common.Update;
import mobile9.util.Utils;

/**
 * Adapter for the menu list: cover, menu items, update or upgrade item,
 * settings switches and copyright.
 */
@SuppressWarnings("deprecation")
public class MenuAdapter extends RecyclerView.Adapter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, MemberBackend$Listener {

    /**
     * Set by every constructor call, so it holds the most recently created adapter;
     * reregisterMemberListener hands it back to MemberBackend.
     */
    private static MenuAdapter instance;

    /**
     * Read by buildItems: null or "home" passes true to the home item and false to downloads, and
     * any other value swaps the two.
     */
    public String currentSection;

    public String selectedMenuId;

    public Context context;

    public MenuAdapter$Listener listener;

    /**
     * Row models in display order; onClick reads a tap view's Integer tag as an index into this
     * list.
     */
    public List<Object> items = new ArrayList<>();

    /**
     * The four settings references are null until a row with the matching id is bound after the
     * last reset, so every use checks them for null first.
     */
    private MenuSettings familyFilterSettings;

    public MenuSettings pushNotificationSettings;

    public MenuSettings dataSavingSettings;

    public MenuSettings googlePlaySettings;

    /**
     * Chevron from the most recently created cover holder; it is the view passed to
     * onDropdownClicked.
     */
    private ImageView chevron;

    /**
     * This button and progressBar come from the most recently created upgrade holder;
     * updateProgress and showUpdateProgress show one and hide the other.
     */
    private Button upgradeButton;

    private ProgressBar progressBar;

    /**
     * Registered in the constructor for connectivity changes; it does nothing until the push row
     * has been bound.
     */
    public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(pushNotificationSettings != null) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // getActiveNetworkInfo returns null when no network is active, so any non-null
                // result counts as connected and enables the push switch.
                boolean isConnected = activeNetwork != null;
                pushNotificationSettings.setSwitchEnabled(isConnected);
            }
        }
    };

    /**
     * View types 1 to 7 must match the numbers returned by getItemViewType(int) below. Each new holder wires its
     * non-null views to this adapter, so one click handler and one checked-change handler serve
     * every cell.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays 0 if the view type is outside 1 to 7.
        int layoutRes = 0;
        if(viewType == 1) {
            layoutRes = R.layout.cell_menu_cover;
        } else if(viewType == 2) {
            layoutRes = R.layout.cell_menu_item;
        } else if(viewType == 3) {
            layoutRes = R.layout.cell_menu_settings;
        } else if(viewType == 4) {
            layoutRes = R.layout.cell_menu_copyright;
        } else if(viewType == 5) {
            layoutRes = R.layout.cell_menu_separator;
        } else if(viewType == 6) {
            layoutRes = R.layout.cell_menu_update;
        } else if(viewType == 7) {
            layoutRes = R.layout.cell_menu_upgrade;
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        // Each sub-holder's views are checked for null below, so only the views this layout
        // provides are wired to the adapter.
        MenuViewHolder vh = new MenuViewHolder(v);
        if(vh.coverHolder.dropdown != null) vh.coverHolder.dropdown.setOnClickListener(this);
        // Only the latest cover's chevron is kept.
        if(vh.coverHolder.chevron != null) chevron = vh.coverHolder.chevron;
        if(vh.coverHolder.promo != null) vh.coverHolder.promo.setOnClickListener(this);
        if(vh.menuItemHolder.tapView != null) vh.menuItemHolder.tapView.setOnClickListener(this);
        if(vh.settingsHolder.switcher != null) vh.settingsHolder.switcher.setOnCheckedChangeListener(this);
        if(vh.copyrightHolder.tapView != null) vh.copyrightHolder.tapView.setOnClickListener(this);
        if(vh.updateHolder.install != null) vh.updateHolder.install.setOnClickListener(this);
        if(vh.upgradeHolder.upgrade != null) {
            vh.upgradeHolder.upgrade.setOnClickListener(this);
            // The button and bar are kept so the progress methods can swap them without waiting
            // for a bind.
            upgradeButton = vh.upgradeHolder.upgrade;
        }
        if(vh.upgradeHolder.progress != null) progressBar = vh.upgradeHolder.progress;
        return vh;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MenuViewHolder vh = (MenuViewHolder) holder;
        Object item = items.get(position);
        int viewType = getItemViewType(position);
        // Separator, update and upgrade rows (types 5 to 7) get no model binding here.
        if(viewType == 1) {
            MenuCover cover = (MenuCover) item;
            cover.bindViewHolder(vh.coverHolder);
        } else if(viewType == 2) {
            MenuItem menuItem = (MenuItem) item;
            menuItem.bindViewHolder(vh.menuItemHolder, position);
        } else if(viewType == 3) {
            MenuSettings settings = (MenuSettings) item;
            settings.bindViewHolder(vh.settingsHolder);
            // Each id is captured only while its field is null, so after a reset the first bound
            // row with that id becomes the reference and later binds leave it alone.
            String id = settings.getId();
            if(pushNotificationSettings == null && id.equals("push_notification")) {
                pushNotificationSettings = settings;
            }
            if(familyFilterSettings == null && id.equals("family_filter")) {
                familyFilterSettings = settings;
            }
            if(dataSavingSettings == null && id.equals("data_saving_mode")) {
                dataSavingSettings = settings;
            }
            if(googlePlaySettings == null && id.equals("prefer_google_play")) {
                googlePlaySettings = settings;
            }
        } else if(viewType == 4) {
            MenuCopyright copyright = (MenuCopyright) item;
            copyright.bindViewHolder(vh.copyrightHolder, position);
        }
    }

    public MenuAdapter(Context context, MenuAdapter$Listener listener) {
        MenuAdapter.instance = this;
        this.context = context;
        this.listener = listener;
        // Lets connectivityReceiver update the push switch when connectivity changes.
        this.context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // With this adapter as listener, onMemberChanged rebuilds the rows.
        MemberBackend.setListener(this);
    }

    @SuppressWarnings("all")
    public final void refreshItems() {
        // Passes 1, showing the update row, when Update.isDownloaded returns true, and 0
        // otherwise, which shows neither row; this path never passes 2.
        buildItems(Update.isDownloaded(context, null) ? 1 : 0);
    }

    /**
     * @param upgrade 1 shows the update item, 2 the upgrade item, any other value neither
     */
    public final void buildItems(int upgrade) {
        items.clear();
        MenuCover cover = new MenuCover();
        items.add(cover);
        // E.g. with currentSection "downloads", enabled is false, so home gets false and downloads
        // gets true.
        boolean enabled = currentSection == null || currentSection.equals("home");
        MenuItem home = new MenuItem("home", enabled);
        items.add(home);
        MenuItem downloads = new MenuItem("downloads", !enabled);
        items.add(downloads);
        // For upgrade 1 the list is cover, home, downloads, separator, update, separator, then the
        // settings rows; upgrade 0 leaves out the first separator and the update row.
        if(upgrade == 1) {
            MenuSeparator separator = new MenuSeparator();
            items.add(separator);
            MenuUpdate update = new MenuUpdate();
            items.add(update);
        } else if(upgrade == 2) {
            MenuSeparator separator = new MenuSeparator();
            items.add(separator);
            MenuUpgrade premium = new MenuUpgrade();
            items.add(premium);
        }
        MenuSeparator separator = new MenuSeparator();
        items.add(separator);
        MenuSettings pushNotifications = new MenuSettings("push_notification");
        items.add(pushNotifications);
        MenuSettings familyFilter = new MenuSettings("family_filter");
        items.add(familyFilter);
        MenuSettings dataSaving = new MenuSettings("data_saving_mode");
        items.add(dataSaving);
        // The prefer-Google-Play switch is added only when the store is "mobile9", so the list has
        // three or four settings rows.
        if (LinksBackend.getStore().equals("mobile9")) {
            MenuSettings googlePlay = new MenuSettings("prefer_google_play");
            items.add(googlePlay);
        }
        separator = new MenuSeparator();
        items.add(separator);
        MenuCopyright copyright = new MenuCopyright();
        items.add(copyright);
        // New MenuSettings objects are made on every build, so the old references must be dropped;
        // the reset also calls notifyDataSetChanged, and the binds that follow take the new
        // references.
        resetSettingsReferences();
    }

    /**
     * Allow updating item after it has been bound
     *
     * @param checked The updated value of family filter
     */
    public final void setFamilyFilterChecked(boolean checked) {
        // Does nothing if no family filter row has been bound since the last reset; enabling the
        // switch undoes the disable that onCheckedChanged applied when it was toggled.
        if(familyFilterSettings != null) {
            familyFilterSettings.setSwitchEnabled(true);
            familyFilterSettings.setSwitchChecked(checked);
        }
    }

    /**
     * Registers the current instance with MemberBackend again if no listener is registered.
     */
    public static void reregisterMemberListener() {
        // No effect before any adapter exists or while some listener is already set, so another
        // listener is never replaced.
        if(instance != null) {
            if(!MemberBackend.hasListener()) {
                MemberBackend.setListener(instance);
            }
        }
    }

    /**
     * Clears the settings references so that they are taken again on the next bind.
     */
    final void resetSettingsReferences() {
        pushNotificationSettings = null;
        familyFilterSettings = null;
        dataSavingSettings = null;
        googlePlaySettings = null;
        // Rebinding every row lets onBindViewHolder capture the new settings objects.
        notifyDataSetChanged();
    }

    @Override
    public final int getItemViewType(int position) {
        Object item = items.get(position);
        // These numbers must match onCreateViewHolder and onBindViewHolder; e.g. a MenuSeparator
        // row yields 5 and gets the separator layout.
        if(item instanceof MenuCover) {
            return 1;
        } else if(item instanceof MenuItem) {
            return 2;
        } else if(item instanceof MenuSettings) {
            return 3;
        } else if(item instanceof MenuCopyright) {
            return 4;
        } else if(item instanceof MenuSeparator) {
            return 5;
        } else if(item instanceof MenuUpdate) {
            return 6;
        } else if(item instanceof MenuUpgrade) {
            return 7;
        }
        // Any other object gets RecyclerView's default type 0.
        return super.getItemViewType(position);
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    /**
     * Pass in any progress value; 0 and 0 hide the progress bar again
     *
     * @param progress Current progress
     * @param max      Max. progress
     */
    public final void updateProgress(int progress, int max) {
        // E.g. (30, 100) hides the button and shows a determinate bar at 30 of 100, and (0, 0)
        // brings the button back; (0, 100) is not the reset case and shows an empty bar.
        if(progress == 0 && max == 0) {
            if(progressBar != null) progressBar.setVisibility(View.GONE);
            if(upgradeButton != null) upgradeButton.setVisibility(View.VISIBLE);
        } else {
            if(upgradeButton != null) upgradeButton.setVisibility(View.GONE);
            if(progressBar != null) {
                // Clears the indeterminate mode that showUpdateProgress sets.
                progressBar.setIndeterminate(false);
                progressBar.setMax(max);
                progressBar.setProgress(progress);
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns false and leaves the views unchanged when Update.ensureDownloaded returns false.
     */
    public final boolean showUpdateProgress() {
        // On true, an indeterminate bar replaces the upgrade button until updateProgress reports
        // real numbers.
        if(Update.ensureDownloaded(context)) {
            if(upgradeButton != null) upgradeButton.setVisibility(View.GONE);
            if(progressBar != null) {
                progressBar.setIndeterminate(true);
                progressBar.setVisibility(View.VISIBLE);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // With no listener the change is dropped and the switch stays enabled.
        if(listener != null) {
            // Settings switches carry their id as a String tag; null or unknown tags are ignored.
            String tag = (String) buttonView.getTag();
            if(tag != null) {
                switch (tag) {
                    case "push_notification":
                        // Each case disables its own switch before it notifies the listener.
                        if(pushNotificationSettings != null) pushNotificationSettings.setSwitchEnabled(false);
                        listener.onPushNotificationChanged(isChecked);
                        break;
                    case "family_filter":
                        if(familyFilterSettings != null) familyFilterSettings.setSwitchEnabled(false);
                        listener.onFamilyFilterChanged(isChecked);
                        break;
                    case "data_saving_mode":
                        if(dataSavingSettings != null) dataSavingSettings.setSwitchEnabled(false);
                        listener.onDataSavingModeChanged(isChecked);
                        break;
                    case "prefer_google_play":
                        if(googlePlaySettings != null) googlePlaySettings.setSwitchEnabled(false);
                        listener.onPreferGooglePlayChanged(isChecked);
                        break;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if(listener != null) {
            switch (v.getId()) {
                case R.id.dropdown:
                    // The listener gets the stored chevron, not the clicked dropdown view, and
                    // gets nothing before a cover holder exists.
                    if(chevron != null) listener.onDropdownClicked(chevron);
                    break;
                case R.id.promo:
                    // Opens the homepage without a listener call, though it only runs when a
                    // listener is set.
                    Utils.openHomepage();
                    break;
                case R.id.tap:
                    Integer idx = (Integer) v.getTag();
                    Object item = items.get(idx);
                    if(item instanceof MenuItem) {
                        MenuItem menuItem = (MenuItem) item;
                        if(menuItem.isEnabled()) listener.onMenuItemClicked(menuItem.getId(), menuItem.isSelected());
                    } else if(item instanceof MenuCopyright) {
                    }
                    break;
                case R.id.install:
                    Update.openDownloadedApk(context, null, false);
                    break;
                case R.id.upgrade:
                    // The result is ignored; if ensureDownloaded returns false, the button stays
                    // visible.
                    showUpdateProgress();
                    break;
            }
        }
    }

    @Override
    public final void onMemberStatusChanged(boolean loggedIn, boolean premium) {

    }

    @Override
    public final void onMemberChanged() {
        // Posting to the main looper makes the rebuild, which changes items and calls
        // notifyDataSetChanged, run on the UI thread whichever thread delivers the callback.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                refreshItems();
            }
        });
    }

    /**
     * Resets the settings references of a {@link mobile9.adapter.MenuAdapter}.
     */
    public static class ResetSettingsRunnable implements Runnable {

        /**
         * Wraps the package-private resetSettingsReferences as a Runnable; it calls
         * notifyDataSetChanged, so it must run on the main thread.
         */
        final MenuAdapter adapter;

        public ResetSettingsRunnable(MenuAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void run() {
            adapter.resetSettingsReferences();
        }
    }
}
