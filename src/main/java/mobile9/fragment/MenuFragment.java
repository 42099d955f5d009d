/*
 * Runs the navigation drawer menu. It builds items through MenuAdapter and answers the adapter's
 * callbacks for menu clicks, settings switches and the account dropdown, as well as
 * update-download progress and member state changes. Slow actions (data-saving mode, logout,
 * member refresh and selection change) go through a BackgroundWorker by task name: runTask does
 * the work and returns a Result, and onTaskResult applies it to the adapter and dialogs. The
 * PushNotification and Update listeners are held only between onResume and onPause. The host must
 * be a MainActivity, and it gets selections only if it implements MenuFragment$Listener.
 */
package mobile9.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mobile9.cronus.R;

import mobile9.activity.MainActivity;
import mobile9.adapter.MenuAdapter;
import mobile9.adapter.MenuAdapter$Listener;
import mobile9.adapter.model.MenuItem;
import mobile9.backend.LinksBackend;
import mobile9.backend.MemberBackend;
import mobile9.backend.MemberBackend$Listener;
import mobile9.common.Premium;
import mobile9.common.Premium$Callback;
import mobile9.common.PushNotification;
import mobile9.common.PushNotification$Listener;
import mobile9.common.Thumb;
import mobile9.common.Update;
import mobile9.core.BackgroundWorker;
import mobile9.core.BackgroundWorker$Callbacks;
import mobile9.core.Result;
import mobile9.dialog.LoginDialog;
import mobile9.util.ResourcesUtil;

public class MenuFragment extends Fragment implements DrawerLayout.DrawerListener, MenuAdapter$Listener, MemberBackend$Listener, PushNotification$Listener, Update.Listener, BackgroundWorker$Callbacks {

    /**
     * Executes the four task names below with this fragment as callbacks; it exists only after
     * onActivityCreated.
     */
    BackgroundWorker worker;

    MenuAdapter adapter;
    MenuFragment$Listener listener;
    /**
     * Exists only while a logout runs; onTaskResult dismisses it and sets it back to null.
     */
    ProgressDialog progressDialog;
    private boolean navigationDrawerLearned;
    boolean updateDialogShown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Read once per creation. While false, refresh registers this fragment for drawer events,
        // and onDrawerClosed stores true.
        navigationDrawerLearned = sharedPref.getBoolean("navigation_drawer_learned", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter reports clicks and switch changes back to this fragment through
        // MenuAdapter$Listener.
        adapter = new MenuAdapter(getContext(), this);
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        worker = new BackgroundWorker(getActivity());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement the interface leaves listener null, and every use below
        // checks for null first.
        if (context instanceof MenuFragment$Listener) {
            listener = (MenuFragment$Listener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both setters hold a single listener, so update and push events reach this fragment only
        // while it is resumed.
        PushNotification.setListener(this);
        Update.setListener(this);

        if (adapter.getItemCount() == 0) {
            // An empty adapter is built with state 0, the value onStateChanged uses for logged out
            // and not pending.
            adapter.buildItems(0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The drawer listener is removed on every pause; refresh is what adds it.
        PushNotification.setListener(null);
        ((MainActivity) getActivity()).removeDrawerListener(this);
        Update.setListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adapter != null) {
            adapter.items.clear();
            // Unregisters the adapter's connectivityReceiver from the adapter's context and drops
            // the member listener, so no callbacks reach a destroyed menu.
            adapter.context.unregisterReceiver(adapter.connectivityReceiver);
            adapter.listener = null;
            MemberBackend.setListener(null);
        }

        if (worker != null) {
            // Cancels each task name this fragment executes, so no onTaskResult runs after
            // destruction.
            worker.cancel("menu_fragment.data_saving_mode_changed");
            worker.cancel("menu_fragment.member_changed");
            worker.cancel("member_backend.logout");
            worker.cancel("menu_fragment.update_selected");
        }
    }

    /**
     * navigationDrawerLearned is set only in onCreate, so until the fragment is recreated, every
     * refresh repeats the ready callback and adds the drawer listener again.
     */
    public final void refresh() {
        adapter.refreshItems();

        if (!navigationDrawerLearned) {
            if (listener != null) {
                listener.onMenuReady();
            }
            ((MainActivity) getActivity()).addDrawerListener(this);
        }
    }

    /**
     * The item list is rebuilt for every state. Only state 2 (logged in) counts upgrade prompts.
     */
    void setMemberState(int state) {
        if (adapter != null) {
            adapter.buildItems(state);
        }

        if (state == 2) {
            final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            int promptUpgradeCount = sharedPrefs.getInt("prompt_upgrade_count", 0);
            // Prompt for the upgrade on every fifth time
            if (promptUpgradeCount % 5 == 0) {
                new android.support.v7.app.AlertDialog.Builder(getContext())
                        .setMessage(R.string.upgrade_to_deco)
                        .setPositiveButton(R.string.upgrade, new UpgradeListener(this))
                        .show();
            }

            final SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            sharedPrefsEditor.putInt("prompt_upgrade_count", promptUpgradeCount + 1).apply();
        }
    }

    /**
     * The progress dialog cannot be cancelled, so the user waits for the logout task, whose result
     * dismisses it.
     */
    void logout() {
        MenuAdapter.reregisterMemberListener();
        progressDialog = new ProgressDialog(getContext(), R.style.AppTheme_Dialog);
        progressDialog.setMessage(ResourcesUtil.getString(R.string.logging_out));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        worker.execute("member_backend.logout", null, this);
    }

    /**
     * Yes starts logout through ConfirmLogoutListener; No only closes the dialog.
     */
    void confirmLogout() {
        new android.support.v7.app.AlertDialog.Builder(getContext())
                .setMessage(R.string.confirm_log_out)
                .setPositiveButton(R.string.yes, new ConfirmLogoutListener(this))
                .setNegativeButton(R.string.no, null)
                .show();
    }

    @Override
    public final Result runTask(String taskName, Bundle taskArgs) {
        switch (taskName) {
            case "menu_fragment.data_saving_mode_changed":
                final boolean enabled = taskArgs.getBoolean("enabled", false);
                Thumb.setDataSavingMode(enabled ? 1 : 0);
                // The third argument comes back as result.extras, which is how onTaskResult learns
                // the value that was set.
                return new Result(null, null, taskArgs);
            case "member_backend.logout":
                final Result result = MemberBackend.logout();
                if (result.isSuccess()) {
                    Premium.setActive(true);
                }
                return result;
            case "menu_fragment.member_changed":
                // Links are refreshed only when a member exists. The task result is null, and
                // onTaskResult has no case for it.
                if (MemberBackend.getMember() != null) {
                    LinksBackend.getInstance().refresh(null);
                }
                break;
            case "menu_fragment.update_selected":
                // taskArgs are passed back so onTaskResult changes the selection on the main
                // thread, where the adapter reads it.
                return new Result(null, null, taskArgs);
        }
        return null;
    }

    @Override
    public final void onTaskResult(String taskName, Result result) {
        switch (taskName) {
            // Re-enables the switch and sets it to the value that was applied.
            case "menu_fragment.data_saving_mode_changed":
                boolean enabled = result.extras.getBoolean("enabled");
                if (adapter.dataSavingSettings != null) {
                    adapter.dataSavingSettings.setSwitchEnabled(true);
                    adapter.dataSavingSettings.setSwitchChecked(enabled);
                }
                break;
            case "member_backend.logout":
                // The dialog is dismissed on both outcomes; a failure offers a retry that runs
                // logout again.
                progressDialog.dismiss();
                progressDialog = null;
                if (result.isSuccess()) {
                    adapter.setFamilyFilterChecked(true);
                    Toast.makeText(getContext(), R.string.you_are_log_out, Toast.LENGTH_SHORT).show();
                } else {
                    new android.support.v7.app.AlertDialog.Builder(getContext())
                            .setMessage(R.string.fail_log_out)
                            .setPositiveButton(R.string.try_again, new RetryLogoutListener(this))
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                }
                break;
            case "menu_fragment.update_selected":
                // Marks exactly the items whose id matches the new selection and unmarks the rest.
                // Entries that are not MenuItem are skipped.
                adapter.selectedMenuId = result.extras.getString("menu_id");
                for (Object item : adapter.items) {
                    if (item instanceof MenuItem) {
                        MenuItem menuItem = (MenuItem) item;
                        menuItem.setSelected(menuItem.getId().equals(adapter.selectedMenuId));
                    }
                }
                // The reset is posted to the main looper, so it runs after the current result has
                // been handled.
                new Handler(Looper.getMainLooper()).post(new MenuAdapter.ResetSettingsRunnable(adapter));
                break;
        }
    }

    @Override
    public final void onMenuItemClicked(String menuId, boolean selected) {
        if (!selected) {
            Bundle taskArgs = new Bundle();
            taskArgs.putString("menu_id", menuId);
            worker.execute("menu_fragment.update_selected", taskArgs, this);
        }
        if (listener != null) {
            listener.onItemSelected(menuId, selected);
        }
    }

    @Override
    public final void onPushNotificationChanged(boolean checked) {
        PushNotification.setEnabled(checked);
    }

    @Override
    public final void onFamilyFilterChanged(final boolean checked) {
        Premium.requestChange(getActivity(), checked, new FamilyFilterCallback(this, checked));
    }

    @Override
    public final void onDataSavingModeChanged(boolean checked) {
        Bundle taskArgs = new Bundle();
        taskArgs.putBoolean("enabled", checked);
        worker.execute("menu_fragment.data_saving_mode_changed", taskArgs, this);
    }

    @Override
    public final void onUpdateSwitchChanged(boolean checked) {
        if (adapter != null) {
            if (adapter.pushNotificationSettings != null) {
                adapter.pushNotificationSettings.setSwitchEnabled(true);
                adapter.pushNotificationSettings.setSwitchChecked(checked);
            }
        }
    }

    @Override
    public final void onPreferGooglePlayChanged(boolean checked) {
        // The answer arrives in onUpdateChecked.
        MemberBackend.updateGooglePlay(getActivity(), checked, this);
    }

    @Override
    public final void onDropdownClicked(View anchor) {
        if (!MemberBackend.isLoggedIn()) {
            LoginDialog dialog = new LoginDialog();
            dialog.listener = new LoginListener(this);
            dialog.show(getFragmentManager(), null);
            return;
        }

        PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
        // Item id 2 is the logout entry that LogoutMenuListener checks for.
        popupMenu.getMenu().add(0, 2, 0, R.string.logout);
        popupMenu.setOnMenuItemClickListener(new LogoutMenuListener(this));
        popupMenu.show();
    }

    @Override
    public final void onDrawerStateChanged(int newState) {
        // Do nothing
    }

    @Override
    public final void onDrawerSlide(View drawerView, float slideOffset) {
        // Do nothing
    }

    @Override
    public final void onDrawerOpened(View drawerView) {
        // Do nothing
    }

    @Override
    public final void onDrawerClosed(View drawerView) {
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        sharedPrefs.edit().putBoolean("navigation_drawer_learned", true).apply();
    }

    @Override
    public final void onProgress(int completed, int total, boolean toForeground) {
        if (adapter != null && toForeground) {
            adapter.updateProgress(completed, total);
        }
    }

    @Override
    public final void onDownloadFinished(boolean success, boolean canceled) {
        // A cancelled download clears the progress display, and if it still succeeded the APK is
        // opened with true as the last argument. A download that fails without being cancelled
        // changes nothing.
        if (canceled) {
            adapter.updateProgress(0, 0);
            if (success) {
                Update.openDownloadedApk(getContext(), null, true);
            }
        } else {
            if (success) {
                // updateDialogShown blocks a second install dialog until UpdateDialogDismissListener clears it
                // on dismiss.
                if (adapter != null && !updateDialogShown) {
                    updateDialogShown = true;
                    adapter.buildItems(1);
                    new android.support.v7.app.AlertDialog.Builder(getContext())
                            .setMessage(R.string.new_version_ready)
                            .setPositiveButton(R.string.file_handler_install, new InstallUpdateListener(this))
                            .setNegativeButton(android.R.string.cancel, null)
                            .setOnDismissListener(new UpdateDialogDismissListener(this))
                            .show();
                }
            }
        }
    }

    /**
     * MenuAdapter is the listener MemberBackend calls; the menu items follow the member there.
     */
    @Override
    public final void onMemberStatusChanged(boolean loggedIn, boolean premium) {
    }

    @Override
    public final void onMemberChanged() {
    }

    /**
     * The answer of MemberBackend.updateGooglePlay: (sent, the value asked for).
     */
    public final void onUpdateChecked(boolean success, boolean hasUpdate) {
        if (adapter != null) {
            if (!success) {
                hasUpdate = !hasUpdate;
            }
            if (adapter.googlePlaySettings != null) {
                adapter.googlePlaySettings.setSwitchEnabled(true);
                adapter.googlePlaySettings.setSwitchChecked(hasUpdate);
            }
        }
    }

    @Override
    public final void onStateChanged(boolean loggedIn, boolean pending) {
        // Logged in gives 2 whatever pending is. Otherwise pending gives 1, and neither gives 0.
        final int state = loggedIn ? 2 : pending ? 1 : 0;
        // setMemberState updates views and shows dialogs, so a call from another thread is posted
        // to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setMemberState(state);
        } else {
            new Handler(Looper.getMainLooper()).post(new MemberStateRunnable(this, state));
        }
    }

    /**
     * A login made from the dialog refreshes the member's links through a background task.
     */
    private static class LoginListener implements LoginDialog.Listener {
        final MenuFragment fragment;

        LoginListener(MenuFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onLoginDialogClosed(boolean loggedIn, boolean switchedMember) {
            if (loggedIn) {
                fragment.worker.execute("menu_fragment.member_changed", null, fragment);
            }
        }

        @Override
        public final void onLoginSuccess() {
            MenuAdapter.reregisterMemberListener();
        }
    }

    private static class ConfirmLogoutListener implements DialogInterface.OnClickListener {
        final MenuFragment fragment;

        ConfirmLogoutListener(MenuFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            fragment.logout();
        }
    }

    /**
     * The host's onMenuReady runs only when the adapter's showUpdateProgress returns true.
     */
    private static class UpgradeListener implements DialogInterface.OnClickListener {
        final MenuFragment fragment;

        UpgradeListener(MenuFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            if (fragment.adapter != null && fragment.adapter.showUpdateProgress()) {
                if (fragment.listener != null) {
                    fragment.listener.onMenuReady();
                }
            }
        }
    }

    private static class RetryLogoutListener implements DialogInterface.OnClickListener {
        final MenuFragment fragment;

        RetryLogoutListener(MenuFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            fragment.logout();
        }
    }

    /**
     * When ads were disabled or the member switched, the requested value is applied to both the
     * switch and Premium. A member switch also refreshes links through the member_changed task.
     */
    private static class FamilyFilterCallback implements Premium$Callback {
        final MenuFragment fragment;
        final boolean checked;

        FamilyFilterCallback(MenuFragment fragment, boolean checked) {
            this.fragment = fragment;
            this.checked = checked;
        }

        @Override
        public final void onResult(boolean disabledAds, boolean switchedMember) {
            if (!disabledAds && !switchedMember) {
                // Reset the toggle to its previous state
                fragment.adapter.setFamilyFilterChecked(!checked);
            } else {
                fragment.adapter.setFamilyFilterChecked(checked);
                Premium.setActive(checked);
                if (switchedMember) {
                    fragment.worker.execute("menu_fragment.member_changed", null, fragment);
                }
            }
        }
    }

    /**
     * Only item id 2 with an attached host leads to the logout confirmation; anything else is
     * reported as not handled.
     */
    private static class LogoutMenuListener implements PopupMenu.OnMenuItemClickListener {
        final MenuFragment fragment;

        LogoutMenuListener(MenuFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final boolean onMenuItemClick(android.view.MenuItem item) {
            boolean handled;
            if (fragment.listener != null && item.getItemId() == 2) {
                fragment.confirmLogout();
                handled = true;
            } else {
                handled = false;
            }
            return handled;
        }
    }

    /**
     * Clearing the flag lets the next finished download show the install dialog again.
     */
    private static class UpdateDialogDismissListener implements DialogInterface.OnDismissListener {
        final MenuFragment fragment;

        UpdateDialogDismissListener(MenuFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            fragment.updateDialogShown = false;
        }
    }

    /**
     * Opens the downloaded APK with false as the last argument, unlike the cancelled-download path
     * in onDownloadFinished.
     */
    private static class InstallUpdateListener implements DialogInterface.OnClickListener {
        final MenuFragment fragment;

        InstallUpdateListener(MenuFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            Update.openDownloadedApk(fragment.getContext(), null, false);
        }
    }

    /**
     * Carries a state from onStateChanged to the main thread.
     */
    private static class MemberStateRunnable implements Runnable {
        final MenuFragment fragment;
        final int state;

        MemberStateRunnable(MenuFragment fragment, int state) {
            this.fragment = fragment;
            this.state = state;
        }

        @Override
        public void run() {
            fragment.setMemberState(state);
        }
    }
}
