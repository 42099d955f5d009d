/*
 * Lists downloads in one of two modes, chosen by the "family_id" argument: without it, the
 * families that have downloads with their counts; with it, that family's download items. Loading,
 * deleting and reloading run as background tasks whose names are scoped by familyId, and runTask
 * and onTaskResult branch on those names. Downloader events update progress views and trigger
 * reloads of the family list, and an action mode drives multi-select deletion. The DownloadBackend
 * and FileHandler are kept in the BackgroundWorker by key so a recreated fragment reuses them;
 * onDestroy cancels the tasks and removes both.
 */
package mobile9.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile9.cronus.R;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import mobile9.activity.MainActivity;
import mobile9.adapter.DownloadAdapter;
import mobile9.adapter.DownloadAdapter$Listener;
import mobile9.adapter.DownloadAdapter$ProgressView;
import mobile9.adapter.model.DownloadItem;
import mobile9.backend.DownloadBackend;
import mobile9.backend.LinksBackend;
import mobile9.backend.model.GalleryFile;
import mobile9.common.AudioPlayer;
import mobile9.common.Downloader;
import mobile9.common.Downloader$Listener;
import mobile9.common.FileHandler;
import mobile9.core.Analytics;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.core.BackgroundWorker$Callbacks;
import mobile9.core.Result;
import mobile9.database.DownloadTable;
import mobile9.service.DownloadService$DownloadInfo;
import mobile9.util.ResourcesUtil;

/**
 * Fragment showing downloads table database.
 */
public class DownloadFragment extends Fragment implements ActionMode.Callback,
    View.OnClickListener,
    DownloadAdapter$Listener,
    Downloader$Listener,
    BackgroundWorker$Callbacks,
    RootFragment.Listener {

    /**
     * Fragment callbacks.
     */
    public interface Listener {
        /**
         * Called with the value the adapter passes to onPathSelected, so the host can open that
         * family.
         */
        void onFamilySelected(String familyId);
    }

    //Task keys.
    private String downloadsBackendKey = "downloads_backend";
    /**
     * Each key gets "." plus familyId appended in onCreate, so fragments for different families do
     * not share task names.
     */
    private String linksItemsKey = "links_backend.get_items";
    String downloadsItemsKey = "downloads_backend.get_items";
    String deleteFilesKey = "delete_files";

    BackgroundWorker backgroundWorker;
    private DownloadBackend downloadBackend;
    private FileHandler fileHandler;

    RecyclerView recyclerView;
    DownloadAdapter adapter;

    View loadingView;
    ProgressBar loadingIndicator;

    private View errorView;
    private TextView errorLabel;
    private Button retryButton;

    private MenuItem deleteMenuItem;
    /**
     * Null for the family overview; otherwise the family whose downloads are listed.
     */
    private String familyId;

    //Variable to store temporary downloading files until adapter get initialized.
    private Map<String, DownloadService$DownloadInfo> pendingFileInfos;

    /**
     * Items to delete, filled on the main thread by deleteFiles, then read and cleared by the
     * delete task in runTask.
     */
    List<DownloadItem> selectedItems;
    /**
     * Non-null only while the selection action mode is shown; onItemLongClicked starts one only
     * when this is null.
     */
    ActionMode actionMode;
    private DrawerLayout drawerLayout;
    private DownloadFragment.Listener listener;

    //Variable to verify fileinfo has already been updated.
    private boolean fileInfoUpdated;

    public static DownloadFragment newInstance() {
        return newInstance(null);
    }

    public static DownloadFragment newInstance(Bundle arguments) {
        DownloadFragment fragment = new DownloadFragment();
        // A null argument becomes an empty Bundle, so onDownloadStatus can read getArguments
        // without a null check.
        if (arguments == null) {
            arguments = new Bundle();
        }
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Parsing arguments.
        Bundle arguments = getArguments();
        if (arguments != null) {
            familyId = arguments.getString("family_id");
        }

        //Scope the task keys by familyId.
        downloadsBackendKey = String.format("%s.%s", downloadsBackendKey, familyId);
        linksItemsKey = String.format("%s.%s", linksItemsKey, familyId);
        downloadsItemsKey = String.format("%s.%s", downloadsItemsKey, familyId);
        deleteFilesKey = String.format("%s.%s", deleteFilesKey, familyId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new DownloadAdapter(getContext(), this);
        //If pendingFileInfos is initialized, then get details from it and pass them to adapter.
        if (pendingFileInfos != null) {
            adapter.updateProgress(pendingFileInfos);
            // Cleared after the handoff so later status updates go straight to the adapter.
            pendingFileInfos = null;
        }
        recyclerView.setAdapter(adapter);

        loadingView = view.findViewById(R.id.loading);
        loadingIndicator = (ProgressBar) view.findViewById(R.id.loading_indicator);
        errorView = view.findViewById(R.id.error);
        errorLabel = (TextView) view.findViewById(R.id.error_label);
        retryButton = (Button) view.findViewById(R.id.retry);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        backgroundWorker = new BackgroundWorker(getActivity());

        //Reuse the retained DownloadBackend, or create and retain one.
        downloadBackend = (DownloadBackend) backgroundWorker.get(downloadsBackendKey);
        if (downloadBackend == null) {
            downloadBackend = new DownloadBackend(getContext());
            backgroundWorker.put(downloadsBackendKey, downloadBackend);
        }

        //Reuse the retained file handler, or create and retain one.
        fileHandler = (FileHandler) backgroundWorker.get("file_handler");
        if (fileHandler == null) {
            fileHandler = new FileHandler(getActivity(), 2);
            backgroundWorker.put("file_handler", fileHandler);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Listeners are attached in onResume and detached here, so player and download events
        // reach this fragment only while it is resumed.
        retryButton.setOnClickListener(null);
        AudioPlayer.setListener(null);
        Downloader.setListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        retryButton.setOnClickListener(this);

        if (familyId != null) {
            // Only the ringtone and notification lists get audio player events.
            if (familyId.equals("ringtones") || familyId.equals("notifications")) {
                AudioPlayer.setListener(adapter);
            }
            Downloader.setListener(this);
        }

        //Set parameters if this fragment is being resumed.
        MainActivity activity = (MainActivity) getActivity();
        drawerLayout = activity.drawerLayout;
        Toolbar toolbar = activity.toolbar;
        // The title comes from a string resource named "family_" followed by the id.
        String familyName = familyId != null ? ResourcesUtil.getStringByName("family_" + familyId) :
            getString(R.string.downloads);
        toolbar.setTitle(familyName);
        toolbar.setVisibility(View.VISIBLE);
        activity.tabLayout.setVisibility(View.GONE);
        activity.appBarLayout.setVisibility(View.VISIBLE);

        //Info of this screen to be sent to Analytics.
        LinkedHashMap<String, String> info = new LinkedHashMap<>();
        if (familyId != null) {
            info.put("family_id", familyId);
        }

        //Logs a screen hit to Analytics.
        Analytics.trackScreen(getClass().getSimpleName(), info);

        // Loads only when the adapter is empty; the overview and a family list run different
        // tasks, and only the family task gets a params bundle.
        if (adapter.getItemCount() == 0) {
            loadingIndicator.setVisibility(View.VISIBLE);
            if (familyId == null) {
                backgroundWorker.execute(linksItemsKey, null, this);
            } else {
                Bundle params = new Bundle();
                params.putString(
                    "family_id",
                    familyId
                );
                backgroundWorker.execute(downloadsItemsKey, params, this);
            }
        }
        // Called on every resume, whether or not a load was started above.
        Downloader.refresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //Release the adapter's items and references.
        if (adapter != null) {
            adapter.items.clear();
            adapter.listener = null;
            adapter.context = null;
        }

        if (backgroundWorker != null) {
            // All three task names are cancelled and both retained objects removed, so the worker
            // keeps none of this fragment's tasks or objects.
            backgroundWorker.cancel(linksItemsKey);
            backgroundWorker.cancel(downloadsItemsKey);
            backgroundWorker.cancel(deleteFilesKey);
            backgroundWorker.remove(downloadsBackendKey);
            backgroundWorker.remove("file_handler");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity becomes the listener only if it implements Listener; otherwise family
        // selections are not forwarded.
        if (context instanceof DownloadFragment.Listener) {
            listener = (DownloadFragment.Listener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean isRootScreen() {
        // The family overview is always a root screen; a family list becomes one once
        // onDownloadStatus has started the download passed in "update_file_info".
        return familyId == null || fileInfoUpdated;
    }

    @Override
    public boolean isDrawerOpen() {
        // Only a root screen hands the back press to RootFragment's drawer handling.
        return isRootScreen() && RootFragment.handleBackPress(getActivity(), drawerLayout);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The count starts at 0; onSelectionCountChanged rewrites the title as items are picked.
        mode.setTitle(String.format(ResourcesUtil.getString(R.string.files_selected), 0));
        mode.getMenuInflater().inflate(R.menu.menu_downloads, menu);
        // Kept so onSelectionCountChanged can enable or disable it while the mode is open.
        deleteMenuItem = menu.findItem(R.id.delete);
        adapter.setSelectionMode(true);
        AudioPlayer.reset();
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean result = false;
        if (item.getItemId() == R.id.delete) {
            //Builds remove files confirmation dialog.
            new AlertDialog.Builder(getActivity())
                .setMessage(R.string.delete_selected_files)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs before finish: deleteFiles collects the selected items first, and
                        // finish then leads to onDestroyActionMode turning selection mode off.
                        deleteFiles(null);
                        //Finishes action mode.
                        actionMode.finish();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create()
                .show();
            // True marks the delete click as handled even though deletion waits for the dialog's
            // answer.
            result = true;
        }
        return result;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        adapter.setSelectionMode(false);

        // Cleared so the next long click can start a new action mode.
        actionMode = null;
        deleteMenuItem = null;
    }

    /**
     * Deletes the given item, or all selected items when it is null.
     */
    private void deleteFiles(DownloadItem item) {
        // The list stays hidden behind the loading view until the reload that follows deletion
        // finishes.
        recyclerView.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(View.VISIBLE);
        loadingIndicator.setVisibility(View.VISIBLE);
        if (item == null) {
            List<DownloadItem> items = new ArrayList<>();
            for (Object entry : adapter.items) {
                // Only DownloadItem entries can be selected; any other adapter entry is skipped.
                if (entry instanceof DownloadItem) {
                    DownloadItem downloadItem = (DownloadItem) entry;
                    if (downloadItem.isSelected()) {
                        items.add(downloadItem);
                    }
                }
            }
            selectedItems = items;
        } else {
            selectedItems = new ArrayList<>();
            selectedItems.add(item);
        }
        // runTask reads selectedItems, so it has to be set before this call.
        backgroundWorker.execute(deleteFilesKey, null, this);
    }

    @Override
    public Result runTask(String taskName, Bundle params) {
        Result result = null;
        if (taskName.equals(linksItemsKey)) {
            // params is null here, since both callers of this task pass no bundle.
            result = LinksBackend.getInstance().getItems(params);
            if (result.isSuccess()) {
                //Count downloads per family.
                Map<String, Integer> familyCounts = new HashMap<>();
                // Rows whose status is -2 are left out. For example, rows of families wallpapers,
                // ringtones and wallpapers give ringtones=1 and wallpapers=2.
                for (DownloadTable table : Select.from(DownloadTable.class).where(Condition.prop("status").notEq(-2)).list()) {
                    String tableFamilyId = table.getFamilyId();
                    Integer count = familyCounts.get(tableFamilyId);
                    if (count == null) {
                        count = 0;
                    }
                    familyCounts.put(tableFamilyId, count + 1);
                }
                // Ordered by family id alone; the map keys are unique, so no entry is dropped as a
                // duplicate. In the example above, ringtones comes before wallpapers.
                SortedSet<Map.Entry<String, Integer>> families = new TreeSet<>(new Comparator<Map.Entry<String, Integer>>() {
                    @Override
                    public int compare(Map.Entry<String, Integer> lhs, Map.Entry<String, Integer> rhs) {
                        return lhs.getKey().compareTo(rhs.getKey());
                    }
                });
                families.addAll(familyCounts.entrySet());
                // The data is the families. onTaskResult shows them on the main thread, and an
                // empty set as no downloads.
                result = new Result(null, families);
            }
        } else if (taskName.equals(downloadsItemsKey)) {
            // The data is the family's downloads. This branch sets no error result.
            List<DownloadItem> items = (List<DownloadItem>) DownloadBackend.loadDownloads(params).data;
            result = new Result(null, items);
        } else if (taskName.equals(deleteFilesKey)) {
            // The backend's result is returned as is, and selectedItems is cleared so a later run
            // cannot reuse this selection.
            result = downloadBackend.removeDownloads(selectedItems);
            selectedItems = null;
        }
        return result;
    }

    @Override
    public void onTaskResult(String taskName, Result result) {
        if (taskName.equals(linksItemsKey)) {
            loadingIndicator.setVisibility(View.GONE);
            if (result.isSuccess()) {
                // The cast matches the sorted set runTask stores in a successful result.
                SortedSet<Map.Entry<String, Integer>> families = (SortedSet<Map.Entry<String, Integer>>) result.data;
                adapter.showFamilies(families);
                // An empty overview shows the no-downloads text without a retry button, inside the
                // loading view, which is made visible.
                if (families.isEmpty()) {
                    errorLabel.setText(R.string.no_downloads);
                    errorView.setVisibility(View.VISIBLE);
                    retryButton.setVisibility(View.GONE);
                    loadingView.setVisibility(View.VISIBLE);
                } else {
                    loadingView.setVisibility(View.GONE);
                }
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                // On failure the text comes from the result and the retry button keeps its current
                // visibility; onClick reruns this overview task.
                recyclerView.setVisibility(View.INVISIBLE);
                errorLabel.setText(result.getErrorMessage());
                errorView.setVisibility(View.VISIBLE);
            }
        } else if (taskName.equals(downloadsItemsKey)) {
            loadingIndicator.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // Reads the list directly, because the downloads task never returns a failed result
            // here.
            List<DownloadItem> items = (List<DownloadItem>) result.data;
            adapter.showItems(items);
            // An empty family list shows the same no-downloads message, again without a retry
            // button.
            if (items.isEmpty()) {
                errorLabel.setText(R.string.no_downloads);
                retryButton.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.VISIBLE);
            } else {
                loadingView.setVisibility(View.GONE);
            }
        } else if (taskName.equals(deleteFilesKey)) {
            // After a delete, this family's list is reloaded whatever the delete result was, and
            // the toast appears only if the fragment still has a context.
            Bundle params = new Bundle();
            params.putString(
                "family_id",
                familyId
            );
            backgroundWorker.execute(downloadsItemsKey, params, this);
            Context context = getContext();
            if (context != null) {
                Toast.makeText(context, R.string.deleted, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onPathSelected(String path) {
        if (listener != null) {
            listener.onFamilySelected(path);
        }
    }

    @Override
    public void onItemClicked(DownloadItem item) {
        final GalleryFile file = item.getFile();
        int status = item.getStatus();
        // Items with status 3 go to the file handler, whose callback can ask for that single item
        // to be deleted.
        if (status == 3) {
            fileHandler.handleItem(item, new FileHandler.Callback() {
                @Override
                public void onItemSelected(DownloadItem item) {
                    deleteFiles(item);
                }
            });
        } else if (status == -1) {
            // Items with status -1 offer retry and stop. Keys and labels are built in the same
            // order, so the index the dialog reports maps back to a key through options.
            final List<String> options = new ArrayList<>();
            options.add("retry");
            options.add("stop");
            List<String> optionNames = new ArrayList<>();
            for (String option : options) {
                switch (option) {
                case "retry":
                    optionNames.add(getString(R.string.try_again));
                    break;

                case "stop":
                    optionNames.add(getString(R.string.stop_download));
                    break;

                default:
                    break;
                }
            }
            new AlertDialog.Builder(getContext())
                .setTitle(file.name)
                .setItems(
                    optionNames.toArray(new String[optionNames.size()]),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            switch (options.get(i)) {
                            case "retry":
                                // Retry restarts the download, then reloads the file's own family,
                                // passing its id as retry_file_id to the downloads task.
                                Downloader.download(file);

                                Bundle args = new Bundle();
                                args.putString(
                                    "family_id",
                                    file.getFamilyId()
                                );
                                args.putString("retry_file_id", file.getFileId());
                                backgroundWorker.execute(downloadsItemsKey, args, DownloadFragment.this);
                                break;

                            case "stop":
                                Downloader.stop(file.getFileId());
                                break;

                            default:
                                break;
                            }
                        }
                    }
                )
                .show();
        } else {
            // Any other status asks for confirmation before stopping the download.
            new AlertDialog.Builder(getContext())
                .setTitle(file.name)
                .setMessage(R.string.stop_downloading_this_file)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Downloader.stop(file.getFileId());
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
        }
    }

    @Override
    public void onItemLongClicked(int position) {
        // A long click while a mode is already shown is ignored.
        if (actionMode == null) {
            // Set before the mode starts, since onCreateActionMode switches the adapter into
            // selection mode.
            adapter.checkedPosition = position;
            actionMode = ((AppCompatActivity) getActivity()).getDelegate().startSupportActionMode(DownloadFragment.this);
        }
    }

    @Override
    public void onSelectionCountChanged(int selectedCount) {
        if (actionMode != null) {
            // Deselecting the last item ends the mode, which turns selection off in
            // onDestroyActionMode.
            if (selectedCount == 0) {
                actionMode.finish();
            } else {
                actionMode.setTitle(
                    String.format(
                        ResourcesUtil.getString(R.string.files_selected),
                        selectedCount
                    )
                );
                deleteMenuItem.setEnabled(selectedCount > 0);
            }
        }
    }

    @Override
    public void onGalleryFileSelected(GalleryFile item) {
        AudioPlayer.playFile(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.retry) {
            if (errorView != null) {
                errorView.setVisibility(View.GONE);
            }
            if (loadingIndicator != null) {
                loadingIndicator.setVisibility(View.VISIBLE);
            }
            if (backgroundWorker != null) {
                backgroundWorker.execute(linksItemsKey, null, DownloadFragment.this);
            }
        }
    }

    @Override
    public void onDownloadStatus(boolean errors, Map<String, DownloadService$DownloadInfo> pendingFiles) {
        // Status can arrive before onCreateView has built the adapter; the map is then held until
        // the view is created.
        if (adapter == null) {
            pendingFileInfos = pendingFiles;
        } else {
            adapter.updateProgress(pendingFiles);
        }

        //Start the download passed in the arguments, only once.
        Bundle arguments = getArguments();
        // The key is removed after first use, so later onDownloadStatus calls never start this
        // download again. fileInfoUpdated makes this screen a root screen.
        if (arguments.containsKey("update_file_info")) {
            GalleryFile file = App.getGson().fromJson(arguments.getString("update_file_info"), GalleryFile.class);
            if (file != null) {
                fileInfoUpdated = true;
                Downloader.download(file);
            }
            arguments.remove("update_file_info");
        }
    }

    @Override
    public void onDownloadStarted(GalleryFile fileItem, boolean activeDownloads, int priority) {
        // The family list is reloaded only when activeDownloads is true.
        if (activeDownloads == true) {
            Bundle params = new Bundle();
            params.putString(
                "family_id",
                familyId
            );
            backgroundWorker.execute(downloadsItemsKey, params, this);
        }
    }

    @Override
    public void onDownloadProgress(GalleryFile fileItem, int progress, int max) {
        // The progress view is looked up by the file's id in the adapter's map.
        adapter.updateProgressView(adapter.progressViews.get(fileItem.getFileId()), progress, max);
    }

    @Override
    public void onDownloadSaving(GalleryFile fileItem) {
        DownloadAdapter$ProgressView progressView = adapter.progressViews.get(fileItem.getFileId());
        // A file with no registered progress view is skipped.
        if (progressView != null) {
            progressView.message.setText(ResourcesUtil.getString(R.string.saving));
        }
    }

    @Override
    public void onDownloadFinished(GalleryFile fileItem, boolean result, boolean activeDownloads) {
        // The finished file's progress view is dropped before the list reloads.
        adapter.progressViews.remove(fileItem.getFileId());
        errorView.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);
        Bundle params = new Bundle();
        params.putString(
            "family_id",
            familyId
        );
        backgroundWorker.execute(downloadsItemsKey, params, this);
        // When a successful download is an app whose app_id equals this application's package
        // name, it goes to the file handler as a status 3 item with no callback.
        if (result && fileItem.family.equals("apps") && fileItem.app_id.equals(getContext().getPackageName())) {
            fileHandler.handleItem(new DownloadItem(fileItem, 3), null);
        }
    }

    @Override
    public void onConnectivityChanged(boolean connected) {

    }
}
