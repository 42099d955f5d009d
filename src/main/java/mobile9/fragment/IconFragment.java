/*
 * Shows the icons inside a downloaded file as a grid and opens IconDialog for the one tapped. The
 * file comes from the file_info argument in onCreate, and its id drives each later step. While the
 * adapter is empty, onResume shows the loading view and starts the "icon.get_items" task. runTask
 * finds the file's download row, lists its unzipped paths and posts them to the adapter, and
 * onTaskResult turns the count or failure into the loading or error view. onDestroy cancels the
 * task and detaches the adapter's listener.
 */
package mobile9.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobile9.cronus.R;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.LinkedHashMap;
import java.util.List;

import mobile9.activity.MainActivity;
import mobile9.adapter.IconAdapter;
import mobile9.adapter.IconAdapter$Listener;
import mobile9.adapter.layout.IconSpanSizeLookup;
import mobile9.adapter.model.IconItem;
import mobile9.adapter.model.Spacer;
import mobile9.backend.model.File;
import mobile9.common.FileManager;
import mobile9.core.Analytics;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.core.BackgroundWorker$Callbacks;
import mobile9.core.Result;
import mobile9.database.DownloadTable;
import mobile9.dialog.IconDialog;

public class IconFragment extends Fragment implements IconAdapter$Listener, BackgroundWorker$Callbacks {

    private File file;
    private IconAdapter adapter;
    private TextView errorLabel;
    private BackgroundWorker worker;
    private View loadingView;
    private ProgressBar loadingIndicator;

    public static IconFragment newInstance(Bundle args) {
        IconFragment instance = new IconFragment();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments
        Bundle args = getArguments();

        if (args != null) {
            String fileInfo = args.getString("file_info");

            if (fileInfo != null) {
                file = App.getGson().fromJson(fileInfo, File.class);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_icon, container, false);

        RecyclerView list = (RecyclerView) v.findViewById(R.id.list);

        // Adapter
        adapter = new IconAdapter(this);
        // Columns equal IconItem.ITEMS_PER_ROW, and the span lookup is given this adapter to
        // decide each item's span.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), IconItem.ITEMS_PER_ROW);
        layoutManager.setSpanSizeLookup(new IconSpanSizeLookup(adapter));
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);

        // Loading
        loadingView = v.findViewById(R.id.loading);
        loadingIndicator = (ProgressBar) v.findViewById(R.id.loading_indicator);

        errorLabel = (TextView) v.findViewById(R.id.error_label);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created here because it needs the activity; onResume relies on it already existing.
        worker = new BackgroundWorker(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        MainActivity activity = (MainActivity) getActivity();

        Toolbar toolbar = activity.toolbar;
        toolbar.setTitle(R.string.set_icon);
        toolbar.setVisibility(View.VISIBLE);

        activity.tabLayout.setVisibility(View.GONE);
        activity.appBarLayout.setVisibility(View.VISIBLE);

        // Analytics
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("file_id", file.getFileId());
        Analytics.trackScreen(getClass().getSimpleName(), params);

        // Get items
        if (adapter.getItemCount() == 0) {
            // Loading starts only while the adapter is empty. A failed load leaves it empty, so
            // the next resume retries, but a file with no icons still gets the trailing spacer and
            // is not retried.
            errorLabel.setVisibility(View.GONE);

            loadingView.setVisibility(View.VISIBLE);
            loadingIndicator.setVisibility(View.VISIBLE);

            // The task takes no arguments, and its outcome returns through onTaskResult.
            worker.execute("icon.get_items", null, this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adapter != null) {
            adapter.items.clear();
            // Clearing the listener stops the adapter from calling back into this destroyed
            // fragment.
            adapter.listener = null;
        }

        // Background workers
        if (worker != null) {
            // Cancelled by the same name used in execute.
            worker.cancel("icon.get_items");
        }
    }

    /*==============================================================================================
    * IconAdapter.Listener
    *============================================================================================*/

    @Override
    public final void onPathSelected(String path) {
        // The dialog receives the file id and the chosen path, and is shown without a tag.
        Bundle args = new Bundle();
        args.putString("file_id", file.getFileId());
        args.putString("path", path);

        IconDialog.newInstance(args).show(getFragmentManager(), null);
    }

    /*==============================================================================================
    * BackgroundWorker$Callbacks
    *============================================================================================*/

    @Override
    public final Result runTask(String taskType, Bundle args) {
        Result result = null;

        if (taskType.equals("icon.get_items")) {
            // Find the downloaded file
            DownloadTable table = Select.from(
                    DownloadTable.class).where(Condition.prop("file_id").eq(file.getFileId())
            ).first();

            // Uses the first download row matching this file's id; if there is no row, the result
            // is a failure with Error.CUSTOM, shown as the corrupt-file message.
            if (table != null) {
                // Paths are built by FileManager from this file and the row's stored list of
                // unzipped files.
                final List<String> paths = FileManager.getUnzippedFilePaths(file, table.getUnzippedFiles());

                // Posted to the main looper so the items are changed and the adapter notified on
                // the UI thread rather than in this task.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.items.clear();
                        for (String path : paths) {
                            adapter.items.add(new IconItem(path));
                        }
                        // The spacer always ends the list, after the icons.
                        adapter.items.add(new Spacer());
                        adapter.notifyDataSetChanged();
                    }
                });

                // data holds the icon count, excluding the spacer. onTaskResult casts it to int.
                result = new Result(null, paths.size());
            } else {
                result = new Result(mobile9.core.Error.CUSTOM);
            }

        }

        // Any other task name returns null.
        return result;
    }

    @Override
    public final void onTaskResult(String taskName, Result result) {
        if (taskName.equals("icon.get_items")) {
            if (result.isSuccess()) {
                loadingIndicator.setVisibility(View.GONE);

                // With zero icons, the loading view stays up with a "no icons in this file"
                // message; otherwise the loading view is hidden to reveal the grid.
                if ((int) result.data == 0) {
                    String message = String.format(
                            getString(R.string.no_family_in_file),
                            getString(R.string.family_icons).toLowerCase()
                    );

                    errorLabel.setText(message);
                    errorLabel.setVisibility(View.VISIBLE);
                } else {
                    loadingView.setVisibility(View.GONE);
                }
            } else {
                // On failure, a corrupt-file message is shown, using the lowercased icons family
                // name.
                loadingIndicator.setVisibility(View.GONE);

                String message = String.format(
                        getString(R.string.cannot_get_app_file_corrupt),
                        getString(R.string.family_icons).toLowerCase()
                );

                errorLabel.setText(message);
                errorLabel.setVisibility(View.VISIBLE);
            }
        }
    }
}
