/*
 * Shows the detail screen for one gallery file and runs its download. The file comes from the
 * arguments, either as JSON or built from a manga folder, and its full details load through a
 * BackgroundWorker task whose key carries the file id. The loaded data goes into a FileAdapter
 * laid out on a grid. Downloader, Premium and AudioPlayer report back through listener callbacks
 * registered in onStart and removed in onPause, and those callbacks update the adapter's progress
 * and file state. Downloads pass a premium or purchase check first, and finished files go to a
 * FileHandler or to the host's Listener depending on the family.
 */
package mobile9.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AndroidAppUri;
import com.google.android.gms.appindexing.Thing;
import com.mobile9.cronus.R;

import java.util.LinkedHashMap;
import java.util.Map;

import mobile9.activity.MainActivity;
import mobile9.adapter.FileAdapter;
import mobile9.adapter.FileAdapter$Listener;
import mobile9.adapter.layout.FileSpanSizeLookup;
import mobile9.adapter.model.DownloadItem;
import mobile9.adapter.model.FileCardItem;
import mobile9.backend.FileBackend;
import mobile9.backend.LinksBackend;
import mobile9.backend.model.Collection;
import mobile9.backend.model.File;
import mobile9.backend.model.FileLinks;
import mobile9.backend.model.GalleryFile;
import mobile9.backend.model.GalleryFileResponse;
import mobile9.backend.model.MangaChapter;
import mobile9.backend.model.MangaFolder;
import mobile9.common.Ad;
import mobile9.common.AudioPlayer;
import mobile9.common.Downloader;
import mobile9.common.Downloader$Listener;
import mobile9.common.FileHandler;
import mobile9.common.Indexing;
import mobile9.common.Premium;
import mobile9.common.Premium$Callback;
import mobile9.common.Premium$FamilyFilterListener;
import mobile9.common.PushNotification;
import mobile9.common.Thumb;
import mobile9.core.Analytics;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.core.BackgroundWorker$Callbacks;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.dialog.LoginDialog;
import mobile9.service.DownloadService$DownloadInfo;
import mobile9.util.ResourcesUtil;
import mobile9.util.Utils;

/**
 * Implements the adapter, downloader, family-filter and worker callback interfaces itself, so
 * every event from those sources arrives as one of the overridden methods below.
 */
public class FileFragment extends SearchableFragment implements FileAdapter$Listener,
        Downloader$Listener, Premium$FamilyFilterListener, BackgroundWorker$Callbacks {

    /**
     * The hosting context, set only if it implements Listener and cleared on detach, so every call
     * through it checks for null first.
     */
    private FileFragment.Listener listener;
    /**
     * The backend and handler are looked up in the worker by key before being created, so an
     * instance already stored under the same key is reused instead of rebuilt.
     */
    private FileBackend backend;
    private FileHandler handler;
    private BackgroundWorker worker;

    /**
     * Base keys; onCreate appends a dot and the file id, so a file id of 42 gives
     * "file_backend.42" and each file gets its own worker entries and task key.
     */
    private String backendKey = "file_backend";
    private String handlerKey = "file_handler";
    private String itemsKey = "file_backend.get_items";

    /**
     * Starts as the file from the arguments and is replaced by the server's file each time the
     * items task succeeds.
     */
    public GalleryFile galleryFile;
    FileAdapter adapter;
    /**
     * Promoted file from the last response; while present with a nonzero id, onDownload opens it
     * instead of downloading.
     */
    private File promoFile;
    /**
     * Built in updateToolbar; onShare falls back to it when the file has no share link of its own.
     */
    private String shareUrl;

    /**
     * Mirrors the Downloader status, and is also set true after a successful finish, after which
     * onDownload hands the file to the handler instead of starting another download.
     */
    private boolean downloading;
    /**
     * Captured from a status report only when not downloading; onViewsReady uses it once to
     * restore the progress bar and then clears it.
     */
    private DownloadService$DownloadInfo downloadInfo;
    private boolean autoDownload;
    /**
     * Set when checkPremium starts a download; the next status reporting an active download
     * dispatches the file and clears it.
     */
    boolean pendingDownload;
    /**
     * Lets onViewsReady redraw only once; onDownloadStatus resets it so the next view setup
     * redraws again.
     */
    boolean progressShown;
    /**
     * Consumed on the first successful load so the file is dispatched only once per fragment.
     */
    private boolean fromNotification;

    /**
     * Built and started in updateToolbar and ended in onStop.
     */
    private Action action; // for App Indexing

    public static FileFragment newInstance(Bundle arguments) {
        FileFragment instance = new FileFragment();
        // Arguments are applied only when non-null; a null bundle leaves the fragment with no
        // arguments.
        if (arguments != null) instance.setArguments(arguments);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();

        if (arguments != null) {
            // The "file_info" argument holds a GalleryFile serialized as JSON.
            if (arguments.containsKey("file_info")) {
                galleryFile = App.getGson().fromJson(arguments.getString("file_info"),
                        GalleryFile.class);
            }
            // This check runs after the "file_info" one, so when both keys are present the manga
            // folder overwrites the parsed file.
            if (arguments.containsKey("manga_folder")) {
                // Converted from a manga folder
                MangaFolder folder = App.getGson().fromJson(arguments.getString("manga_folder"),
                        MangaFolder.class);
                // Only the manga id, name, link and "manga" family are set here; the remaining
                // details arrive when the items task loads the file.
                galleryFile = new GalleryFile();
                galleryFile.manga_id = folder.id;
                galleryFile.name = folder.name;
                galleryFile.links = new FileLinks();
                galleryFile.links.file = folder.link;
                galleryFile.family = "manga";
            }
            // Both flags default to false when the keys are absent.
            autoDownload = arguments.getBoolean("auto_download", false);
            fromNotification = arguments.getBoolean("from_notif", false);
        }

        // The inherited familyId is overwritten only when the file reports a non-empty family.
        String familyId = galleryFile.getFamilyId();
        if (!familyId.isEmpty()) {
            this.familyId = familyId;
        }

        String fileId = galleryFile.getFileId();
        // Suffixing the keys with the file id keeps entries of different files apart in the shared
        // worker store.
        backendKey = String.format("%s.%s", backendKey, fileId);
        handlerKey = String.format("%s.%s", handlerKey, fileId);
        itemsKey = String.format("%s.%s", itemsKey, fileId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file, container, false);

        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.list);
        Context context = getContext();
        // The fragment is passed as the adapter's listener, which is how taps and view events
        // reach the FileAdapter.Listener methods below.
        adapter = new FileAdapter(context, galleryFile, this);

        // The grid has FileCardItem.ITEMS_PER_ROW spans, and the span lookup is built from the
        // adapter so each item's width can follow the adapter's contents.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), FileCardItem.ITEMS_PER_ROW);
        layoutManager.setSpanSizeLookup(new FileSpanSizeLookup(adapter));
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // loadItems and the task callbacks use worker and backend, so both must be set up here
        // before any items load.
        worker = new BackgroundWorker(getActivity());
        backend = (FileBackend)worker.get(backendKey);

        if (backend == null) {
            backend = new FileBackend(galleryFile);
            worker.put(backendKey, backend);
        }

        handler = (FileHandler)worker.get(handlerKey);
        if (handler == null) {
            handler = new FileHandler(getActivity(), 1);
            worker.put(handlerKey, handler);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, not only on first display.
        Ad.trackTorvito(getContext());

        // Customize toolbar
        MainActivity activity = (MainActivity)getActivity();
        // The detail screen shows the toolbar and app bar and hides the tab strip.
        activity.toolbar.setVisibility(View.VISIBLE);
        activity.tabLayout.setVisibility(View.GONE);
        activity.appBarLayout.setVisibility(View.VISIBLE);
        updateToolbar();

        // Referrer
        Intent intent = getActivity().getIntent();
        Uri referrer = null;
        // EXTRA_REFERRER is read as a Uri only on API 17 and above; below that, or if it is
        // absent, the referrer name string is parsed instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            referrer = intent.getParcelableExtra(Intent.EXTRA_REFERRER);
        if (referrer == null) {
            String referrerName = intent.getStringExtra(Intent.EXTRA_REFERRER_NAME);
            if (referrerName != null) {
                // A referrer name that fails to parse is ignored and leaves referrer null, so no
                // launch event is logged.
                try {
                    referrer = Uri.parse(referrerName);
                }
                catch (android.net.ParseException e) {
                    // ignore
                }
            }
        }

        // Stays null unless a web or app referrer matches below, and then nothing is logged.
        String launchFrom = null;

        if (referrer != null) {
            String scheme = referrer.getScheme();

            // Any http or https referrer counts as a launch from the web.
            if ("http".equals(scheme) || "https".equals(scheme)) {
                launchFrom = "launch_from_google_web";
            }
            else if ("android-app".equals(scheme)) {
                String packageName = "";

                // Each failed validation throws IllegalArgumentException, which the catch
                // swallows, leaving packageName empty so it cannot match the package checked
                // below.
                try {
                    AndroidAppUri indexable = new AndroidAppUri(referrer);
                    if (!"android-app".equals(indexable.toUri().getScheme())) {
                        throw new IllegalArgumentException("android-app scheme is required.");
                    } else if (TextUtils.isEmpty(indexable.toUri().getAuthority())) {
                        throw new IllegalArgumentException("Package name is empty.");
                    }
                    // The referrer must equal the URI rebuilt from its own authority; any
                    // difference is rejected as non-canonical.
                    Uri canonicalUri = AndroidAppUri.a(indexable.toUri().getAuthority(), indexable.a()).toUri();
                    if (!indexable.toUri().equals(canonicalUri)) {
                        throw new IllegalArgumentException("URI is not canonical.");
                    }
                    packageName = indexable.toUri().getAuthority();
                }
                catch (IllegalArgumentException e) {
                    // ignore
                }

                // Only a referrer from this exact package is logged as a launch from the app;
                // other packages log nothing.
                if (packageName.equals("com.google.android.googlequicksearchbox")) {
                    launchFrom = "launch_from_google_app";
                }
            }
        }

        if (launchFrom != null) {
            Analytics.logEvent("launch", launchFrom, "");
        }

        // The store paths in onDownload disable the download button, so returning to the fragment
        // turns it back on once content is ready.
        if (adapter.isContentReady()) {
            adapter.setDownloadEnabled(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered here and removed in onPause; attach ties the downloader's callbacks to this
        // file id.
        Premium.addFamilyFilterListener(this);
        Downloader.attach(galleryFile.getFileId(), this);

        // Only ringtone files route player events to the adapter.
        if (galleryFile.isRingtones()) {
            AudioPlayer.setListener(adapter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Premium.removeFamilyFilterListener(this);
        // Clears the downloader's listener so no download callbacks reach the paused fragment.
        Downloader.setListener(null);

        if (galleryFile.getFamilyId().equals("ringtones")) {
            AudioPlayer.setListener(null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // action exists only after updateToolbar has built one, so indexing is ended only if it
        // was started.
        if (action != null) {
            Indexing.end(action);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FileFragment.Listener) listener = (Listener)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Empties the adapter, hides its tooltip and drops its listener so the adapter keeps no
        // reference to this fragment after it is destroyed.
        if (adapter != null) {
            adapter.items.clear();
            if (adapter.tooltipView != null) {
                adapter.tooltipView.setVisibility(View.GONE);
                adapter.tooltipView = null;
            }
            adapter.listener = null;
        }
        // Drops cached HTTP responses stored under this backend's cache key.
        if (backend != null) Http.clearCache(backend.getCacheKey());
    }

    /**
     * Called on resume and after each successful load; the title stays empty until the file's
     * family and name are known.
     */
    private void updateToolbar() {
        MainActivity activity = (MainActivity)getActivity();
        if (activity != null) {
            Toolbar toolbar = activity.toolbar;
            String title = "";
            if (galleryFile != null && galleryFile.family != null &&
                    galleryFile.name != null) {

                String fileId = galleryFile.getFileId();
                String familyId = galleryFile.getFamilyId();

                // The title comes from the string resource named "family_" plus the family id, for
                // example "family_ringtones".
                title = ResourcesUtil.getStringByName("family_" + familyId);

                // Analytics
                LinkedHashMap<String, String> params = new LinkedHashMap<>();
                params.put("family_id", familyId);
                params.put("file_id", fileId);
                Analytics.trackScreen(getClass().getSimpleName(), params);

                // Title and share url
                String shareUrl;
                // Share URL priority: the file's own link, then a manga URL by id, then an apkrepo
                // path, then the generic file path.
                if (galleryFile.links != null && galleryFile.links.file != null &&
                        !galleryFile.links.file.isEmpty()) {
                    shareUrl = galleryFile.links.file;
                }
                else if (galleryFile.isManga()) {
                    shareUrl = "http://gallery.example/manga/?id=" + fileId;
                }
                else if (galleryFile.isApkrepo()) {
                    shareUrl = "http://gallery.example/asf/" + fileId + "/";
                }
                else {
                    shareUrl = "http://gallery.example/f/" + fileId + "/";
                }
                this.shareUrl = shareUrl;

                // App indexing
                String appUrl;
                // The app deep link uses the asf parameter for apkrepo files and fid for
                // everything else, both under this app's package.
                if (galleryFile.isApkrepo()) {
                    appUrl = "android-app://" + Utils.getPackageName() +
                            "/m9deco/?asf=" + fileId;
                }
                else {
                    appUrl = "android-app://" + Utils.getPackageName() +
                            "/m9deco/?fid=" + fileId;
                }
                String fileTitle = galleryFile.name;
                Uri webUrl = Uri.parse(shareUrl);
                Uri appUri = Uri.parse(appUrl);

                Action.Builder appIndexAction = new Action.Builder("view");
                Thing.Builder thing = new Thing.Builder().setName(fileTitle);
                // When the web URI is non-null its string form is stored as the indexed item's id.
                String webUrlString = webUrl == null ? null : webUrl.toString();
                if (webUrlString != null) {
                    thing.put("id", webUrlString);
                }

                // Each call builds and starts a new action and replaces the field, so onStop ends
                // only the latest one.
                action = appIndexAction.setObject(thing.setUrl(appUri).build()).build();
                Indexing.start(action);
            }
            toolbar.setTitle(title);
        }
    }

    private void loadItems() {
        // Runs the items task with no arguments; the result arrives through runTask and then
        // onTaskResult.
        worker.execute(itemsKey, null, this);
    }

    private void refreshAdapter() {
        // The third argument is true while saved download info waits to be restored by
        // onViewsReady.
        adapter.showFile(galleryFile, downloading, downloadInfo != null);
    }

    /**
     * Starts a download only when the premium check passes and the fragment is still added; it
     * shows a connecting state first and marks the download pending so the next active status
     * dispatches the file.
     */
    final void checkPremium() {
        Premium.check(getActivity(), new Premium$Callback() {

            @Override
            public void onResult(boolean status, boolean purchased) {
                if ((status || purchased) && isAdded()) {
                    adapter.showFile(galleryFile, false, true);
                    adapter.showProgress(getString(R.string.connecting), 0, 0, true);

                    Downloader.download(galleryFile);
                    pendingDownload = true;

                    if (!progressShown) {
                        progressShown = true;
                    }
                }
            }

        });
    }

    private void dispatchFile(GalleryFile file) {
        // App and text families go to the handler as a DownloadItem, icons go to the host
        // listener, and every other family is left alone.
        switch (file.getFamilyId()) {
            case "apps":
            case "games":
            case "messages":
            case "quotes":
            case "status": {
                DownloadItem item = new DownloadItem(file, 3);
                handler.handleItem(item, null);
            } break;

            case "icons": {
                if (listener != null) listener.onIconSelected(file);
            } break;
        }
    }


    // BackgroundWorker callbacks

    @Override
    public final Result runTask(String key, Bundle arguments) {
        Result result;

        // Runs off the UI thread for the items key. onTaskResult replaces galleryFile and
        // promoFile, sets the adapter state and rebuilds the items on the UI thread, which lays
        // them out.
        if (key.equals(itemsKey)) {
            result = backend.loadFile(arguments);
        }

        else {
            // Keys other than the items key fall through to the superclass.
            result = super.runTask(key, arguments);
        }

        return result;
    }

    @Override
    public final void onTaskResult(String key, Result result) {
        if (key.equals(itemsKey)) {
            if (result.isSuccess()) {
                // API call successful?
                GalleryFileResponse response = (GalleryFileResponse)result.data;
                // The server's file replaces the local one, so later calls see full details such
                // as links and family.
                galleryFile = response.file;
                promoFile = response.torvito;

                adapter.loaded = true;
                adapter.galleryFile = response.file;
                adapter.extraRelatedFiles = response.torvito_ads;
                // Only the first volume, index 0, starts expanded after each load.
                adapter.expandedVolumes.clear();
                adapter.expandedVolumes.add(0);
                adapter.rebuildItems();
                updateToolbar();

                // Ringtones start playing automatically when already downloaded or when the
                // data-saving mode is 0; if the media button is not built yet, autoPlay defers the
                // click until it is.
                if (galleryFile.isRingtones() && (downloading ||
                        Thumb.getDataSavingMode() == 0)) {
                    if (adapter.mediaButton != null) {
                        adapter.onClick(adapter.mediaButton);
                    } else {
                        adapter.autoPlay = true;
                    }
                }

                Bundle bundle = result.extras;
                // When the result asks for a background update, the same task runs again with the
                // returned extras, and a failure of that repeat run shows no error.
                if (bundle != null && bundle.getBoolean("update_background", false)) {
                    worker.execute(itemsKey, bundle, this);
                }

                // Auto download
                if (autoDownload && !Downloader.isAutoDownloadStarted()) {
                    // Does not duplicate download calls
                    Downloader.markAutoDownloadStarted();

                    // An already downloaded file is not downloaded again.
                    if (!downloading) {
                        onDownload();
                    }
                }

                if (fromNotification) {
                    // Cleared before dispatching so reloads after this do not repeat it.
                    fromNotification = false;
                    dispatchFile(galleryFile);
                }
            }
            else {
                boolean updateBackground = false;
                Bundle bundle = result.extras;
                if (bundle != null) {
                    updateBackground = bundle.getBoolean("update_background", false);
                }

                // An error is shown only for a normal load, never for a failed background update.
                if (!updateBackground) adapter.showError(result.getErrorMessage());
            }
        }

        else {
            super.onTaskResult(key, result);
        }
    }


    // Downloader.Listener callbacks

    @Override
    public final void onDownloadStatus(boolean status, Map<String, DownloadService$DownloadInfo> info) {
        downloading = status;
        // Saved info is read only when idle and the map is present; a map without this file id
        // leaves downloadInfo null.
        if (!downloading && info != null) {
            downloadInfo = info.get(galleryFile.getFileId());
        }

        // Make sure to clear view only once, first time
        progressShown = false;

        // Before content is ready the items load first and onViewsReady redraws later; otherwise
        // the adapter redraws now with the new state.
        if (!adapter.isContentReady()) {
            // Wait until content loads
            loadItems();
        }
        else {
            // View is loaded and file is either downloading or it is not
            refreshAdapter();

            // Finishes the path begun in checkPremium: once the downloader reports an active
            // download, the file is dispatched and the pending flag cleared.
            if (pendingDownload && downloading) {
                pendingDownload = false;
                dispatchFile(galleryFile);
            }
        }
    }

    @Override
    public final void onDownloadStarted(GalleryFile file, boolean found, int total) {
        adapter.showFile(file, false, true);

        // Total 0 shows an indeterminate connecting state, -1 an indeterminate downloading state,
        // and any other value a determinate bar starting at zero.
        if (total == 0) {
            adapter.showProgress(getString(R.string.connecting), 0, 0, true);
        }
        else if (total == -1) {
            adapter.showProgress(getString(R.string.downloading), 0, 0, true);
        }
        else {
            adapter.showProgress("0%", 0, total, false);
        }
    }

    @Override
    public final void onDownloadProgress(GalleryFile file, int progress, int total) {
        if (total == 0) {
            adapter.showProgress(getString(R.string.connecting), 0, 0, true);
        }
        else if (total == -1) {
            adapter.showProgress(getString(R.string.downloading), 0, 0, true);
        }
        else {
            // The float division happens before scaling, so 512 of 2048 gives 0.25, then 25.0, and
            // displays "25%".
            int percentage = (int)Math.round((float)progress / total * 100.0);
            adapter.showProgress(String.format("%d%%", percentage), progress, total, false);
        }
    }

    @Override
    public final void onDownloadSaving(GalleryFile file) {
        // Saving shows a full bar, 1 of 1, with the click-enabled progress variant.
        adapter.showProgressWithClick(getString(R.string.saving), 1, 1, false, true);
    }

    @Override
    public final void onDownloadFinished(GalleryFile file, boolean status, boolean aborted) {
        pendingDownload = false;

        // On success downloading becomes true, so the adapter shows the file as downloaded and the
        // next download tap dispatches it instead of downloading again.
        if (status) {
            downloading = true;
            Toast.makeText(getContext(), R.string.download_completed, Toast.LENGTH_SHORT).show();
            if (adapter.tooltipView != null) {
                adapter.tooltipView.setVisibility(View.VISIBLE);
            }
            dispatchFile(file);
        }
        else if (!aborted) {
            Toast.makeText(getContext(), R.string.download_failed, Toast.LENGTH_SHORT).show();
        }
        // Redraws with the fragment's galleryFile, not the callback's file argument.
        adapter.showFile(galleryFile, downloading, false);
    }


    // FamilyFilterListener callbacks

    @Override
    public final void onFamilyFilterChecked(boolean allowed) {
        // Restrict download if needed
        // Allow always if downloading store app
        if (!allowed && (!LinksBackend.getSource().equals("store") || !galleryFile.isPaidApp())) {
            // Runs checkPremium unless the source is the store and the file is a paid app; it is
            // posted to the UI thread because it updates the adapter.
            getActivity().runOnUiThread(new Runnable() {

                public void run() {
                    checkPremium();
                }

            });
        }
    }


    // FileAdapter.Listener callbacks

    @Override
    public final void onPreviewClick(int drawableHeight) {
        // A playable file is not requested again from the preview.
        if (listener != null && !galleryFile.isPlayable()) {
            listener.onPlayableFileRequested(galleryFile, drawableHeight);
        }
    }

    @Override
    public final void onFileClick(File file) {
        if (listener != null) listener.onFileOpened(file);
    }

    @Override
    public final void onMediaPlay(File file) {
        // A null file plays the current gallery file.
        AudioPlayer.playFile(file == null ? galleryFile : file);
    }

    @Override
    public final void onVideoMediaClick() {
        if (listener != null) {
            listener.onGalleryFileSelected(galleryFile);
        }
    }

    @Override
    public final void onGifClick() {
        adapter.loadGif(galleryFile.links.media);
    }

    @Override
    public final void onShare() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // Status files share only their text; other files share the title as subject and "title,
        // newline, URL", preferring links.share over the stored share URL.
        if (galleryFile.getFamilyId().equals("status")) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, galleryFile.content);
        }
        else {
            String fileTitle = galleryFile.name;
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, fileTitle);

            String shareUrl = this.shareUrl;
            if (galleryFile.links != null && galleryFile.links.share != null &&
                    !galleryFile.links.share.isEmpty()) {
                shareUrl = galleryFile.links.share;
            }

            shareIntent.putExtra(Intent.EXTRA_TEXT, fileTitle + "\n" + shareUrl);
        }

        String chooserTitle = getResources().getString(R.string.share_via);
        startActivity(Intent.createChooser(shareIntent, chooserTitle));
    }

    @Override
    public final void onCancel() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.cancel_this_download);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Only the Yes button stops this file's download; No just closes the dialog.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Downloader.stop(galleryFile.getFileId());
                }
            }

        });
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    @Override
    public final void onDownload() {
        // If the app is installed and launches, nothing else happens; otherwise the promo file, an
        // existing download and a premium-checked download are tried in that order.
        if (!galleryFile.isAppInstalled() || !Utils.launchApp(galleryFile.app_id)) {
            // Check if ad file is available and open related listener
            if (promoFile != null && promoFile.id != 0) {
                if (listener != null) listener.onFileOpened(promoFile);
            }
            else if (downloading) {
                // Resets the downloader, then hands over the downloaded file: icons to the host,
                // other families to the handler.
                Downloader.reset();
                if (galleryFile.getFamilyId().equals("icons")) {
                    if (listener != null) listener.onIconSelected(galleryFile);
                }
                else {
                    DownloadItem item = new DownloadItem(galleryFile, 3);
                    handler.handleItem(item, null);
                }
            }
            else {
                // Check premium and download
                Premium.checkFile(getActivity(), galleryFile, new Premium$Callback() {

                    public void onResult(boolean status, boolean purchased) {
                        if ((status || purchased) && isAdded()) {
                            // For apps the premium state is refreshed, and store paid apps first
                            // ask whether to get the app from the store.
                            if (galleryFile.isApp()) {
                                Premium.refresh();

                                if (LinksBackend.getSource().equals("store") && galleryFile.isPaidApp()) {

                                    DialogInterface.OnClickListener listener = new DialogInterface.
                                            OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                            // Yes tries the store with the button disabled; if the
                                            // store cannot be opened, the download goes through
                                            // checkPremium and the button is enabled again.
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                adapter.setDownloadEnabled(false);

                                                if (Downloader.openInStore(galleryFile)) {
                                                    PushNotification.subscribe(galleryFile.family);
                                                } else {
                                                    checkPremium();
                                                    adapter.setDownloadEnabled(true);
                                                }
                                            }
                                            else if (which == DialogInterface.BUTTON_NEGATIVE) {
                                                // No opens the login dialog; after a successful
                                                // login with a non-empty download link the file
                                                // downloads directly, and otherwise the same store
                                                // attempt and fallback run.
                                                LoginDialog loginDialog = new LoginDialog();
                                                loginDialog.listener = new LoginDialog.Listener() {

                                                    public void onLoginSuccess() {

                                                    }

                                                    public void onLoginDialogClosed(boolean status,
                                                                                boolean cancelled) {
                                                        if (status &&
                                                                !galleryFile.links.download
                                                                        .isEmpty()) {
                                                            checkPremium();
                                                        } else {
                                                            adapter.setDownloadEnabled(false);

                                                            if (Downloader.openInStore(galleryFile)) {
                                                                PushNotification
                                                                        .subscribe(galleryFile.family);
                                                            } else {
                                                                checkPremium();
                                                                adapter.setDownloadEnabled(true);
                                                            }
                                                        }
                                                    }

                                                };
                                                loginDialog.show(getFragmentManager(), null);
                                            }
                                        }

                                    };

                                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                    builder.setMessage(getString(R.string.prefer_download_app_from_store));
                                    builder.setPositiveButton(R.string.yes, listener);
                                    builder.setNegativeButton(R.string.no, listener);

                                    builder.show();
                                }
                                else {
                                    // Apps that are not paid store apps try the store directly,
                                    // with the same fallback to a download.
                                    adapter.setDownloadEnabled(false);

                                    if (Downloader.openInStore(galleryFile)) {
                                        PushNotification.subscribe(galleryFile.family);
                                    } else {
                                        checkPremium();
                                        adapter.setDownloadEnabled(true);
                                    }
                                }
                            }
                            else {
                                // Non-app files skip the store and download directly after the
                                // check passes.
                                checkPremium();
                            }
                        }
                    }

                });
            }
        }
    }

    @Override
    public final void onViewsReady() {
        // Runs once until onDownloadStatus resets progressShown, then restores any saved progress
        // with the same 0, -1 and percentage cases as onDownloadProgress.
        if (!progressShown) {
            progressShown = true;

            refreshAdapter();
            if (downloadInfo != null) {
                // Restore download state
                if (downloadInfo.max == 0) {
                    adapter.showProgress(getString(R.string.connecting), 0, 0, true);
                }
                else if (downloadInfo.max == -1) {
                    adapter.showProgress(getString(R.string.downloading), 0, 0, true);
                }
                else {
                    int progress = downloadInfo.progress;
                    int total = downloadInfo.max;

                    int percentage = (int)Math.round((float)progress / total * 100.0);
                    adapter.showProgress(String.format("%d%%", percentage), progress, total, false);
                }
                // Cleared so the restored state is applied only once.
                downloadInfo = null;
            }
        }
    }

    @Override
    public final void onChapterClick(MangaChapter chapter) {
        if (listener != null) listener.onMangaChapterSelected(galleryFile, chapter);
    }

    @Override
    public final void onRetry() {
        // Retry reruns the same items task as the first load.
        loadItems();
    }

    @Override
    public final void onCollectionClick(Collection collection) {
        if (listener != null) listener.onCollectionSelected(collection);
    }

    /**
     * Empties the adapter and notifies it before reloading, so the old file's items are gone while
     * the new load runs.
     */
    public final void onReset() {
        adapter.galleryFile = null;
        adapter.items.clear();
        adapter.notifyDataSetChanged();
        loadItems();
    }


    /**
     * Callbacks the hosting activity implements so this fragment can hand off selected files,
     * collections and chapters for it to open.
     */
    public interface Listener {

        void onExternalLinkOpened(String category, int id, String title, String targetUri,
                                  String referrer);

        void onCollectionSelected(Collection collection);
        void onGalleryFileSelected(GalleryFile galleryFile);

        void onPlayableFileRequested(GalleryFile galleryFile, int position);
        void onMangaChapterSelected(GalleryFile galleryFile, MangaChapter chapter);

        void onFileOpened(File file);
        void onIconSelected(File file);

        void onFileShared(File file);
        void onFileDownloaded(File file);
    }
}
