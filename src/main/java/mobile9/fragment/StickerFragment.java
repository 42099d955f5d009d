/*
 * Shows the stickers of one downloaded gallery file as a grid and passes a picked sticker on to
 * the host activity. onCreate parses the file from the "file_info" JSON argument. While the
 * adapter is empty, onResume runs a worker task that finds the file's download record, lists its
 * unzipped family paths and posts them into the adapter on the main thread, with a spacer last.
 * onTaskResult then hides the loading view, or shows a message for zero families, or a
 * corrupt-file message when no download record exists. Sticker taps reach onStickerSelected
 * through StickerAdapter$Listener.
 */
package mobile9.fragment;

import android.content.Context;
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
import mobile9.adapter.StickerAdapter;
import mobile9.adapter.StickerAdapter$Listener;
import mobile9.adapter.layout.StickerSpanSizeLookup;
import mobile9.adapter.model.Spacer;
import mobile9.adapter.model.StickerItem;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryFile;
import mobile9.common.FileManager;
import mobile9.core.Analytics;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.core.BackgroundWorker$Callbacks;
import mobile9.core.Result;
import mobile9.database.DownloadTable;

public class StickerFragment extends Fragment implements StickerAdapter$Listener, BackgroundWorker$Callbacks {

    /**
     * Parsed as a GalleryFile; the adapter gets it, and onResume and runTask use its file id.
     */
    private File file;
    private StickerAdapter adapter;
    private BackgroundWorker worker;
    private View loadingView;
    private ProgressBar progressBar;
    private TextView errorLabel;

    /**
     * The arguments are expected to carry "file_info" as GalleryFile JSON.
     */
    public static StickerFragment newInstance(Bundle args) {
        StickerFragment fragment = new StickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            String fileInfoJson = args.getString("file_info");
            if (fileInfoJson != null) {
                file = App.getGson().fromJson(fileInfoJson, GalleryFile.class);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sticker, container, false);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        adapter = new StickerAdapter(file, this);
        // StickerItem.ITEMS_PER_ROW sets the span count, and StickerSpanSizeLookup decides how
        // many spans each adapter item covers.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), StickerItem.ITEMS_PER_ROW);
        layoutManager.setSpanSizeLookup(new StickerSpanSizeLookup(adapter));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        loadingView = rootView.findViewById(R.id.loading);
        progressBar = (ProgressBar) rootView.findViewById(R.id.loading_indicator);
        errorLabel = (TextView) rootView.findViewById(R.id.error_label);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created once the activity exists, before onResume first runs the populate task.
        worker = new BackgroundWorker(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Casts the host to MainActivity to reuse its toolbar, tab strip and app bar; the tabs are
        // hidden on this screen.
        MainActivity activity = (MainActivity) getActivity();
        Toolbar toolbar = activity.toolbar;
        toolbar.setTitle(R.string.send_stickers);
        toolbar.setVisibility(View.VISIBLE);
        activity.tabLayout.setVisibility(View.GONE);
        activity.appBarLayout.setVisibility(View.VISIBLE);
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("file_id", file.getFileId());
        Analytics.trackScreen(getClass().getSimpleName(), map);

        // Loads only while the adapter is empty, so returning to the screen doesn't repeat the
        // query.
        if (adapter.getItemCount() == 0) {
            progressBar.setVisibility(View.VISIBLE);
            worker.execute("sticker_dialog.populate", null, this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adapter != null) {
            // Emptying the items and dropping the listener stops the adapter from calling back
            // into a destroyed fragment.
            adapter.items.clear();
            adapter.listener = null;
        }

        if (worker != null) {
            worker.cancel("sticker_dialog.populate");
        }
    }

    @Override
    public final Result runTask(final String action, Bundle args) {
        Result result = null;
        switch (action) {
            case "sticker_dialog.populate": {
                // Sugar ORM query for the first download row whose file_id matches, or null when
                // the file was never downloaded.
                DownloadTable download = Select.from(DownloadTable.class)
                        .where(Condition.prop("file_id").eq(file.getFileId()))
                        .first();
                if (download != null) {
                    // Family paths are worked out on the worker thread and captured for the posted
                    // runnable.
                    final List<String> families = FileManager.getUnzippedFilePaths(file, download.getUnzippedFiles());
                    // The item list is changed on the main looper, where the list reads it.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.items.clear();
                            for (String family : families) {
                                adapter.items.add(new StickerItem(family));
                            }
                            // The spacer always goes last, after every family item.
                            adapter.items.add(new Spacer());
                            adapter.notifyDataSetChanged();
                        }
                    });
                    // data carries the family count, which onTaskResult reads back as an
                    // Integer.
                    result = new Result(null, families.size());
                } else {
                    // A missing download record becomes a CUSTOM error, which onTaskResult shows
                    // as a corrupt-file message.
                    result = new Result(mobile9.core.Error.CUSTOM);
                }
                break;
            }
            default:
                break;
        }

        return result;
    }

    @Override
    public final void onTaskResult(String action, Result result) {
        switch (action) {
            case "sticker_dialog.populate":
                if (result.isSuccess()) {
                    progressBar.setVisibility(View.GONE);
                    // The boxed count is unboxed here; for example 0 families gives the no-family
                    // message built from the lowercased family_stickers string.
                    int resultCount = (int) result.data;
                    if (resultCount == 0) {
                        String familyStr = getString(R.string.family_stickers);
                        String noFilesError = getString(R.string.no_family_in_file);
                        noFilesError = String.format(noFilesError, familyStr.toLowerCase());
                        errorLabel.setText(noFilesError);
                        errorLabel.setVisibility(View.VISIBLE);

                    } else {
                        // The loading view goes away only when there are families; with zero
                        // families or an error it stays and shows the label.
                        loadingView.setVisibility(View.GONE);
                    }
                } else {
                    // Both failure and empty results fill the same format string with the
                    // lowercased family_stickers text.
                    progressBar.setVisibility(View.GONE);
                    String familyStr = getString(R.string.family_stickers);
                    String notAvailableError = getString(R.string.cannot_get_app_file_corrupt);
                    notAvailableError = String.format(notAvailableError, familyStr.toLowerCase());
                    errorLabel.setText(notAvailableError);
                    errorLabel.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void onStickerSelected(String familyName, String stickerName, String folder) {
        Context context = getContext();
        // The selection is forwarded only when the host implements FileFragment.Listener;
        // otherwise it is ignored.
        if (context instanceof FileFragment.Listener) {
            FileFragment.Listener listener = (FileFragment.Listener) context;
            listener.onExternalLinkOpened(familyName, 1, null, stickerName, folder);
        }
    }
}
