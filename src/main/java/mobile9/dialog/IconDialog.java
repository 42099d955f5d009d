/*
 * A dialog fragment that reads a file id and an icon path from its arguments, shows that icon
 * above a filterable list of apps, and on the set button places a shortcut for the picked app
 * using the icon. The list is filled on the BackgroundWorker under the key icon_dialog.load_apps,
 * which onResume starts only while the adapter is empty, and onTaskResult hides the loading
 * indicator again. The adapter reports picks and filter starts back through the listener methods,
 * which keep selectedApp and the set button's enabled state in step.
 */
package mobile9.dialog;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.mobile9.cronus.R;

import java.io.File;
import java.util.LinkedHashMap;

import mobile9.adapter.AppAdapter;
import mobile9.adapter.AppAdapter$Listener;
import mobile9.adapter.model.AppItem;
import mobile9.core.Analytics;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.core.BackgroundWorker$Callbacks;
import mobile9.core.Result;
import mobile9.util.Utils;

/**
 * Lists the installed apps for one icon of a downloaded file and puts a home-screen shortcut to the
 * chosen app, with that icon, on the launcher. The arguments are read under "file_id" and "path"
 * (the icon's local file).
 */
public class IconDialog extends AppCompatDialogFragment implements AppAdapter$Listener, BackgroundWorker$Callbacks,
        View.OnClickListener, TextWatcher {

    private ProgressBar loadingIndicator;
    private Button setButton;
    private BackgroundWorker worker;
    private AppAdapter adapter;
    private AppItem selectedApp;

    private String fileId;
    private String iconPath;

    /**
     * Callers pass the Bundle whole, so it must hold file_id and path, which onCreate reads back.
     */
    public static IconDialog newInstance(Bundle args) {
        IconDialog dialog = new IconDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, getTheme());
        Bundle args = getArguments();
        if (args != null) {
            fileId = args.getString("file_id");
            iconPath = args.getString("path");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_icon, container, false);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        // The icon shown here is loaded from iconPath, the same file the set button later decodes
        // for the shortcut.
        App.getImageLoader().load(new File(iconPath)).into(icon);
        loadingIndicator = (ProgressBar) view.findViewById(R.id.loading_indicator);

        EditText filter = (EditText) view.findViewById(R.id.filter);
        // The dialog is its own TextWatcher; afterTextChanged hands each edit to the adapter's
        // filter.
        filter.addTextChangedListener(this);

        // Enabled once an app is chosen.
        setButton = (Button) view.findViewById(R.id.set);
        setButton.setEnabled(false);
        setButton.setOnClickListener(this);

        RecyclerView list = (RecyclerView) view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new AppAdapter(getContext(), this);
        list.setAdapter(adapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs before onResume, so the worker exists by the time onResume starts
        // the task.
        worker = new BackgroundWorker(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
        attributes.put("file_id", fileId);
        Analytics.trackScreen(getClass().getSimpleName(), attributes);

        // The apps are only loaded while the list is empty; loadApps reads the package manager
        // (or the stored copy) and saves icons, so it runs on the worker.
        if (adapter.getItemCount() == 0) {
            loadingIndicator.setVisibility(View.VISIBLE);
            // The same key is matched in runTask and onTaskResult and cancelled in onDestroy; the
            // task needs no arguments.
            worker.execute("icon_dialog.load_apps", null, this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (worker != null) {
            // The load is cancelled by the key it was started under; worker is null if the
            // fragment never reached onActivityCreated.
            worker.cancel("icon_dialog.load_apps");
        }
        // The adapter is null when no view was ever created.
        if (adapter != null) {
            // Clearing the listener keeps later adapter callbacks from reaching this dialog.
            adapter.listener = null;
        }
    }

    @Override
    public final Result runTask(String key, Bundle args) {
        if (key.equals("icon_dialog.load_apps")) {
            // The adapter fills itself; nothing is returned, so onTaskResult only hides the
            // indicator.
            adapter.loadApps();
        }
        return null;
    }

    @Override
    public final void onTaskResult(String key, Result result) {
        if (key.equals("icon_dialog.load_apps")) {
            loadingIndicator.setVisibility(View.GONE);
        }
    }

    /*==============================================================================================
    * AppAdapter$Listener
    *============================================================================================*/

    @Override
    public final void onAppClicked(AppItem item) {
        selectedApp = item;
        // A pick is the only place that enables setting the shortcut.
        setButton.setEnabled(true);
    }

    @Override
    public final void onFilterStarted() {
        // Filtering clears the adapter's selection, so the chosen app is dropped too.
        selectedApp = null;
        setButton.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        // Clicks are acted on only with an app chosen, which the button's enabled state already
        // mirrors.
        if (v.getId() == R.id.set && selectedApp != null) {
            Bitmap icon = BitmapFactory.decodeFile(iconPath);
            // decodeFile gives null for an unreadable file; then null is passed on as the icon,
            // unscaled.
            if (icon != null) {
                int size = Utils.getLauncherIconSize();
                // Scaled to a square of the launcher's icon size, with filtering for smoother
                // edges; e.g. a 512×512 icon and a size of 192 gives 192×192.
                icon = Bitmap.createScaledBitmap(icon, size, size, true);
            }
            Utils.createShortcut(getContext(), selectedApp.getPackageName(), icon);
            // The dialog closes right after the shortcut is requested.
            dismiss();
        }
    }

    /*==============================================================================================
    * TextWatcher
    *============================================================================================*/

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each edit refilters with the field's full current text, not just the changed part.
        adapter.filter(s.toString());
    }
}
