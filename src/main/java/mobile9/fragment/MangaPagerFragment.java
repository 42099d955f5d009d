/*
 * Shows the pages of one manga chapter in a ViewPager and loads their image URLs through a
 * BackgroundWorker. onCreate reads the manga id, the manga name and a JSON chapter from the
 * arguments, then builds a per-manga backend key and a per-chapter task name. onActivityCreated
 * finds or stores a MangaBackend in the worker under that key. onResume starts loadPages while the
 * adapter is empty. The worker calls runTask, which fills the backend's chapter maps once and then
 * returns page URLs from the stored table or the network. onTaskResult turns the URLs into pages,
 * and onDestroy cancels the HTTP requests and the task and drops the backend.
 */
package mobile9.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile9.cronus.R;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

import mobile9.adapter.MangaPagerAdapter;
import mobile9.adapter.model.PagerItem;
import mobile9.backend.FileBackend;
import mobile9.backend.MangaBackend;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryFileResponse;
import mobile9.backend.model.MangaChapter;
import mobile9.backend.model.MangaVolume;
import mobile9.core.Analytics;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.core.BackgroundWorker$Callbacks;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.database.MangaChapterTable;
import mobile9.util.Utils;

public class MangaPagerFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener, BackgroundWorker$Callbacks {

    /**
     * Prefix only; onCreate appends the manga id, so manga "12" gives "manga_backend.12", and
     * fragments for the same manga look up the same worker entry.
     */
    private String backendKey = "manga_backend";
    /**
     * onCreate appends the manga and chapter ids, for example "manga_backend.get_items.12.34".
     * runTask and onTaskResult act only on this exact name, and onDestroy cancels it.
     */
    private String taskName = "manga_backend.get_items";

    private String mangaId;
    private String mangaName;
    /**
     * Stays null when the argument is missing or fails to parse; onStart and onResume then do
     * nothing, so no pages are ever requested.
     */
    private MangaChapter chapter;
    private MangaBackend backend;
    private BackgroundWorker worker;

    private MangaPagerAdapter adapter;
    private ViewPager pager;
    private View loadingView;
    private ProgressBar loadingIndicator;
    private View errorView;
    private TextView errorLabel;
    private Button retryButton;

    private SharedPreferences prefs;

    /**
     * A null bundle is replaced by an empty one, so getArguments is non-null in onCreate. The ids
     * then read as null and appear as "null" in the keys.
     */
    public static MangaPagerFragment newInstance(Bundle arguments) {
        MangaPagerFragment fragment = new MangaPagerFragment();
        if (arguments == null) {
            arguments = new Bundle();
        }
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Holds the two one-time tip flags, manga_tips_open and manga_tips_close.
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        Bundle args = getArguments();
        if (args != null) {
            mangaId = args.getString("manga_id");
            mangaName = args.getString("manga_name");
            String serializedChapter = args.getString("chapter_info");
            if (serializedChapter != null) {
                try {
                    // Only IllegalStateException is caught here; in that case chapter keeps its
                    // null value.
                    chapter = App.getGson().fromJson(serializedChapter, MangaChapter.class);
                } catch (IllegalStateException e) {
                    // Do nothing
                }
            }
        }

        // Must run after the arguments are read, because String.format writes a null id as the
        // text "null".
        backendKey = String.format("%s.%s", backendKey, mangaId);
        taskName = String.format("%s.%s.%s", taskName, mangaId, chapter != null ? chapter.chapter_id : null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manga_pager, container, false);

        // The child fragment manager ties the pager's pages to this fragment instead of to the
        // activity.
        adapter = new MangaPagerAdapter(getChildFragmentManager());

        pager = (ViewPager) view.findViewById(R.id.pager);
        pager.setAdapter(adapter);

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

        worker = new BackgroundWorker(getActivity());
        // The backend is created only when the worker has none under backendKey; a reused backend
        // keeps the file and chapter maps it already filled, so runTask skips loading them again.
        backend = (MangaBackend) worker.get(backendKey);
        if (backend == null) {
            backend = new MangaBackend(mangaId);
            worker.put(backendKey, backend);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (chapter != null) {
            // Assumes the host is an AppCompatActivity; the title becomes "<manga name> - <chapter
            // name>".
            final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(mangaName + " - " + chapter.name);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (chapter != null) {
            // Listeners are attached only while resumed and with a chapter; onPause detaches them
            // again without checking.
            pager.addOnPageChangeListener(this);
            retryButton.setOnClickListener(this);

            final LinkedHashMap<String, String> extras = new LinkedHashMap<>();
            extras.put("manga_id", mangaId);
            extras.put("chapter_id", chapter.chapter_id);
            Analytics.logEvent(getClass().getSimpleName(), extras);

            // Loading only on an empty adapter keeps a resume after a pause from adding every page
            // a second time.
            if (adapter.getCount() == 0) {
                loadPages();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        pager.removeOnPageChangeListener(this);
        retryButton.setOnClickListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adapter != null) {
            // Clears the adapter's page list; the cancel calls below stop outstanding requests and
            // the task so that no late result reaches this fragment.
            adapter.items.clear();
        }

        if (backend != null) {
            Http.cancel(backend.getTag());
        }

        if (worker != null) {
            worker.cancel(taskName);
            worker.remove(backendKey);
        }
    }

    /**
     * Hides an earlier error and shows the spinner before the worker starts. The result arrives in
     * onTaskResult, which hides the spinner again. loadingView itself is hidden only after a
     * success.
     */
    private void loadPages() {
        errorView.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);

        final Bundle args = new Bundle();
        args.putString("chapter_id", chapter.chapter_id);
        args.putString("chapter_link", chapter.links.chapter);
        worker.execute(taskName, args, this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.retry:
                loadPages();
                break;
        }
    }

    @Override
    public Result runTask(String taskName, Bundle taskArgs) {
        Result result;
        if (taskName.equals(this.taskName)) {
            // Runs only until one load succeeds. On failure backend.file stays null, so the next
            // retry loads the file again.
            if (backend.file == null) {
                File file = new File();
                file.manga_id = backend.mangaId;
                file.family = "manga";
                FileBackend fileBackend = new FileBackend(file);
                // The manga's file (family "manga") comes through a FileBackend, and the matching
                // HTTP request is cancelled right after its result is read.
                result = fileBackend.loadFile(null);
                Http.cancel(fileBackend.getCacheKey());
                if (result.isSuccess()) {
                    backend.file = ((GalleryFileResponse) result.data).file;
                    // The latest chapter takes index 0, the chapters of the volumes follow
                    int index = 0;
                    backend.chaptersByIndex.put(0, backend.file.latest_chapter);
                    MangaVolume[] volumes = backend.file.volumes;
                    // Example: latest chapter L and volumes [[a, b], [c]] give chaptersByIndex
                    // {0:L, 1:a, 2:b, 3:c} and chapterIndexes {a:1, b:2, c:3, L:0}. If L is also
                    // a, then a maps to 0, while index 1 still holds a.
                    int length = volumes.length;
                    for (int volumeIndex = 0; volumeIndex < length; volumeIndex++) {
                        for (MangaChapter volumeChapter : volumes[volumeIndex].chapters) {
                            index++;
                            backend.chapterIndexes.put(volumeChapter.chapter_id, index);
                            backend.chaptersByIndex.put(index, volumeChapter);
                        }
                    }
                    // Put last, so the latest chapter keeps index 0 where the volumes list it too
                    backend.chapterIndexes.put(backend.file.latest_chapter.chapter_id, 0);
                    result = new Result(null);
                }
                // A failed file load is returned as is, and onTaskResult shows its error message.
                if (!result.isSuccess()) {
                    return result;
                }
            }
            String chapterId = taskArgs.getString("chapter_id");
            String chapterLink = taskArgs.getString("chapter_link");
            // Looks for a stored row for this manga's file id and chapter id; first() yields null
            // when no row exists.
            MangaChapterTable table = Select.from(MangaChapterTable.class)
                    .where(Condition.prop("manga_id").eq(backend.file.getFileId()),
                    Condition.prop("chapter_id").eq(chapterId)).first();
            if (table != null) {
                // Stored pages are used while offline or for six hours after they were saved
                Calendar expiry = Utils.calendarFromSeconds(table.getTimestamp());
                expiry.add(Calendar.SECOND, 21600);
                boolean expired = Calendar.getInstance().after(expiry);
                if (!Utils.isNetworkAvailable() || !expired) {
                    // The stored max page count stands in for a fetched count here, so no page
                    // count is requested over the network.
                    return backend.getPageUrls(chapterId, chapterLink, table.getMaxPage(), true, null);
                }
            }
            // With no network and no stored row, the task fails with the OFFLINE error.
            if (!Utils.isNetworkAvailable()) {
                result = new Result(mobile9.core.Error.OFFLINE);
            } else {
                result = backend.fetchPageCount(chapterLink, 20, 0);
                if (result.isSuccess()) {
                    // result.data is unboxed with an int cast, so a successful fetchPageCount must
                    // carry an Integer. A stored but expired row is handed along in table.
                    result = backend.getPageUrls(chapterId, chapterLink, (int) result.data, false, table);
                }
            }
        } else {
            result = null;
        }
        return result;
    }

    @Override
    public void onTaskResult(String taskName, Result result) {
        if (taskName.equals(this.taskName)) {
            loadingIndicator.setVisibility(View.GONE);
            if (result.isSuccess()) {
                List<String> urls = (List<String>) result.data;
                // The next chapter is at index minus one. Example: c at 3 gives b at 2. The latest
                // chapter at 0 looks up -1, which has no entry, and a chapter missing from the
                // maps also gets no next-chapter page.
                Integer index = backend.chapterIndexes.get(chapter.chapter_id);
                MangaChapter nextChapter;
                if (index != null) {
                    nextChapter = backend.chaptersByIndex.get(index - 1);
                } else {
                    nextChapter = null;
                }
                // Adds one image page per URL, in URL order.
                for (String url : urls) {
                    Bundle pageArgs = new Bundle();
                    pageArgs.putString("url", url);
                    adapter.items.add(new PagerItem(pageArgs, new MangaPagerAdapter.ImagePage(adapter)));
                }
                // The last page links to the chapter listed before the current one
                if (nextChapter != null) {
                    Bundle chapterArgs = new Bundle();
                    chapterArgs.putString("chapter_info", App.getGson().toJson(nextChapter, MangaChapter.class));
                    adapter.items.add(new PagerItem(chapterArgs, new MangaPagerAdapter.NextChapterPage(adapter)));
                }
                adapter.notifyDataSetChanged();
                loadingView.setVisibility(View.GONE);

                // After the first success in any session the action bar is hidden for full-screen
                // reading; the first success ever shows the tap tip instead and stores the flag.
                if (prefs.getBoolean("manga_tips_open", false)) {
                    final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                    if (actionBar != null && actionBar.isShowing()) {
                        actionBar.hide();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.tap_to_fullscreen, Toast.LENGTH_SHORT).show();
                    prefs.edit().putBoolean("manga_tips_open", true).apply();
                }
            } else {
                // The error view carries the retry button, so retrying goes through onClick back
                // to loadPages.
                errorLabel.setText(result.getErrorMessage());
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Do nothing here
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Do nothing here
    }

    @Override
    public void onPageSelected(int position) {
        // The exit tip is shown once, the first time the last adapter position is selected, that is, the
        // last page or the chapter link.
        if (position == adapter.getCount() - 1 && !prefs.getBoolean("manga_tips_close", false)) {
            Toast.makeText(getContext(), R.string.tap_exit_fullscreen, Toast.LENGTH_SHORT).show();
            prefs.edit().putBoolean("manga_tips_close", true).apply();
        }
    }
}
