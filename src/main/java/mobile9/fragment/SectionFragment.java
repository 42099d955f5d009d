/*
 * Shows one browse section as a grid of rows: headers, buttons, file cards and scrolling strips
 * built from paged server responses. onCreate appends the section id to the storage and request
 * keys. onActivityCreated reuses or creates the backend and adapter kept in a BackgroundWorker
 * under those keys. onResume, retry, load-more and family-filter changes each start the same keyed
 * worker task, with a different "mode" extra. runTask loads the links data if needed and then the
 * section page. onTaskResult turns the response into adapter rows, and the shared `loading` flag
 * keeps load-more requests from overlapping. Picks made in the adapter are forwarded to the
 * attached activity's SectionFragment$Listener.
 */
package mobile9.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobile9.cronus.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

import mobile9.adapter.SectionAdapter;
import mobile9.adapter.SectionAdapter$Listener;
import mobile9.adapter.layout.SectionSpanSizeLookup;
import mobile9.adapter.model.ButtonItem;
import mobile9.adapter.model.ErrorItem;
import mobile9.adapter.model.FileCardItem;
import mobile9.adapter.model.HeaderItem;
import mobile9.adapter.model.LoadingItem;
import mobile9.adapter.model.OverflowMoreCard;
import mobile9.adapter.model.OverflowScrollItem;
import mobile9.adapter.model.SectionPromo;
import mobile9.adapter.model.SectionSpacer;
import mobile9.adapter.model.Spacer;
import mobile9.backend.LinksBackend;
import mobile9.backend.SectionBackend;
import mobile9.backend.model.Category;
import mobile9.backend.model.Collection;
import mobile9.backend.model.File;
import mobile9.backend.model.Folder;
import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.GalleryFolder;
import mobile9.backend.model.GalleryFolderGroup;
import mobile9.backend.model.Item;
import mobile9.backend.model.SectionItem;
import mobile9.backend.model.SectionResponse;
import mobile9.common.Ad;
import mobile9.common.AudioPlayer;
import mobile9.common.Premium;
import mobile9.common.Premium$FamilyFilterListener;
import mobile9.common.Sort;
import mobile9.core.Analytics;
import mobile9.core.BackgroundWorker;
import mobile9.core.BackgroundWorker$Callbacks;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.util.ResourcesUtil;
import mobile9.util.Utils;

public class SectionFragment extends Fragment implements View.OnClickListener,
        SectionAdapter$Listener, Premium$FamilyFilterListener, BackgroundWorker$Callbacks {

    /**
     * Read from the "section_id" argument. The value "ringtones" switches on audio-player
     * handling, and the id is appended to every storage and request key.
     */
    private String sectionId;
    private RecyclerView recyclerView;
    private View loadingView;
    private ProgressBar loadingIndicator;
    private View errorView;
    private TextView errorLabel;
    private Button retryButton;

    private BackgroundWorker worker;
    private SectionBackend backend;
    /**
     * These three keys start as bases. onCreate turns them into per-section keys, so
     * "section_adapter" for section "ringtones" becomes "section_adapter.ringtones", and each
     * section's objects and request stay apart inside the worker.
     */
    private String itemsRequestKey = "section_backend.get_items";
    private String backendKey = "section_backend";
    private SectionFragment$Listener listener;
    private SectionAdapter adapter;
    private String adapterKey = "section_adapter";
    /**
     * True from the start of a request until onTaskResult handles its result; onLoadMore does
     * nothing while it is set.
     */
    private boolean loading;
    /**
     * Set when a file is picked. The next onStart shows one interstitial and clears the flag.
     */
    private boolean adPending;

    public static SectionFragment newInstance(Bundle args) {
        SectionFragment fragment = new SectionFragment();
        // A null args is replaced by an empty Bundle, so getArguments never returns null in
        // onCreate.
        if (args == null) args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            sectionId = args.getString("section_id");
        }

        backendKey = String.format("%s.%s", backendKey, sectionId);
        adapterKey = String.format("%s.%s", adapterKey, sectionId);
        itemsRequestKey = String.format("%s.%s", itemsRequestKey, sectionId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_section, container, false);
        recyclerView = (RecyclerView) root.findViewById(R.id.list);
        loadingView = root.findViewById(R.id.loading);
        loadingIndicator = (ProgressBar) root.findViewById(R.id.loading_indicator);
        errorView = root.findViewById(R.id.error);
        errorLabel = (TextView) root.findViewById(R.id.error_label);
        retryButton = (Button) root.findViewById(R.id.retry);
        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SectionFragment$Listener) {
            listener = (SectionFragment$Listener) context;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag is cleared before the ad is shown, so each file pick leads to at most one
        // interstitial.
        if (adPending) {
            adPending = false;
            Ad.showInterstitial();
        }

        // The adapter exists by now because onActivityCreated runs before onStart. Only the
        // ringtones section listens to player events.
        if (sectionId.equals("ringtones")) {
            AudioPlayer.setListener(adapter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The retry listener and family-filter listener are removed here and re-added in onResume,
        // so neither fires while the fragment is paused.
        retryButton.setOnClickListener(null);
        Premium.removeFamilyFilterListener(this);

        // The ringtones section only detaches its listener and leaves the player alone; every
        // other section resets the player.
        if (sectionId.equals("ringtones")) {
            AudioPlayer.setListener(null);
        } else {
            AudioPlayer.reset();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        retryButton.setOnClickListener(this);
        Premium.addFamilyFilterListener(this);

        // onStart may already have set the listener, so it is only set again when none is present.
        if (!AudioPlayer.hasListener() && sectionId.equals("ringtones")) {
            AudioPlayer.setListener(adapter);
        }

        // An empty adapter means nothing has loaded yet. A kept adapter holds the page-1 timestamp
        // in seconds, so a value of 1000 sets the cutoff at 2800, and any resume after that resets
        // the adapter and loads again.
        if (adapter.getItemCount() == 0) {
            loadItems();
        } else {
            // Reload when the first page is older than 30 minutes
            Calendar oldTimestamp = Utils.calendarFromSeconds(adapter.timestamp);
            oldTimestamp.add(Calendar.SECOND, 1800);
            if (Calendar.getInstance().after(oldTimestamp)) {
                adapter.reset();
                loadItems();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The backend and adapter are looked up by their per-section keys and created and stored
        // only when absent, so rows already loaded are reused instead of being fetched again.
        worker = new BackgroundWorker(getActivity());
        backend = (SectionBackend) worker.get(backendKey);
        if (backend == null) {
            backend = new SectionBackend(sectionId);
            worker.put(backendKey, backend);
        }

        adapter = (SectionAdapter) worker.get(adapterKey);
        if (adapter == null) {
            adapter = new SectionAdapter(getActivity(), this, getArguments());
            worker.put(adapterKey, adapter);
        }
        recyclerView.setAdapter(adapter);

        // The grid has FileCardItem.ITEMS_PER_ROW columns; SectionSpanSizeLookup asks the adapter
        // how many columns each row spans.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), FileCardItem.ITEMS_PER_ROW);
        layoutManager.setSpanSizeLookup(new SectionSpanSizeLookup(adapter));
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each field is checked for null, since onActivityCreated may not have run before the
        // fragment is destroyed.
        if (adapter != null) {
            adapter.items.clear();
            adapter.listener = null;
        }
        if (backend != null) {
            // Cancels both the HTTP call under the backend's cache key and the worker task, then
            // drops the stored adapter and backend so a later fragment for this section starts
            // from nothing.
            Http.cancel(backend.cacheKey());
        }
        if (worker != null) {
            worker.cancel(itemsRequestKey);
            worker.remove(adapterKey);
            worker.remove(backendKey);
        }
    }

    private void loadItems() {
        // Sets the flag and shows the full-screen loading state. onTaskResult undoes both.
        loading = true;
        errorView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.INVISIBLE);
        loadingIndicator.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.VISIBLE);

        Bundle extras = new Bundle();
        // Mode 1 marks a first-page load; onRetry sends 2 and onLoadMore sends 4. The worker
        // passes these extras to runTask, which hands them to backend.loadSection.
        extras.putInt("mode", 1);
        worker.execute(itemsRequestKey, extras, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.retry:
                loadItems();
                break;
        }
    }

    // BackgroundWorker$Callbacks implementations
    @Override
    public final Result runTask(String key, Bundle extras) {
        Result result = null;
        if (key.equals(itemsRequestKey)) {
            if (!LinksBackend.isLoaded()) {
                result = LinksBackend.getInstance().getItems(null);
                if (!result.isSuccess()) {
                    return result;
                }
            }

            result = backend.loadSection(extras);
        }
        return result;
    }

    @Override
    public final void onTaskResult(String key, Result result) {
        if (key.equals(itemsRequestKey)) {
            loadingIndicator.setVisibility(View.GONE);
            if (result.isSuccess()) {
                int page = 0;
                Bundle newExtras = result.extras;

                adapter.hasError = false;
                SectionResponse response = (SectionResponse) result.data;
                // page_num defaults to 0 when missing. The browsing-limit check runs on every
                // page. Only page 1 records the timestamp that onResume compares against, and -1
                // is stored when the extra is absent.
                if (newExtras != null) {
                    page = newExtras.getInt("page_num", 0);
                    adapter.browsingLimitCallback = Premium.checkBrowsingLimit(adapter.context, page);
                    if (page == 1) {
                        adapter.timestamp = newExtras.getInt("timestamp", -1);
                    }
                }

                // An empty list means a first build. apps_and_games gets a promo row on page 1.
                // More than one family gives one button per family, while a single family gives
                // four buttons for it: sort -1, POPULAR, NEWEST and FEATURED.
                if (adapter.items.size() == 0) {
                    if (adapter.sectionId.equals("apps_and_games") && page == 1) {
                        adapter.items.add(new SectionPromo());
                    }

                    String[] buttonSections = LinksBackend.getFamilies(adapter.sectionId);
                    if (buttonSections.length > 1) {
                        for (String section : buttonSections) {
                            adapter.items.add(new ButtonItem(section));
                        }
                    } else {
                        String section = buttonSections[0];
                        adapter.items.add(new ButtonItem(section, -1));
                        adapter.items.add(new ButtonItem(section, Sort.POPULAR));
                        adapter.items.add(new ButtonItem(section, Sort.NEWEST));
                        adapter.items.add(new ButtonItem(section, Sort.FEATURED));
                    }

                    // apps_and_games hands the response to addResponse once, here. Other sections
                    // do it inside the item loop below.
                    if (!adapter.loaded && adapter.sectionId.equals("apps_and_games")) {
                        adapter.addResponse(response);
                    }
                } else {
                    // Drop trailing spacer/loading rows and the buttons after the section spacer
                    List<Object> items = new ArrayList<>();
                    boolean sectionToBeRemoved = false;
                    for (Object item : adapter.items) {
                        if ((item instanceof Spacer) || (item instanceof LoadingItem)) {
                            continue;
                        }
                        else if (item instanceof SectionSpacer) {
                            sectionToBeRemoved = true;
                            continue;
                        }
                        else if (item instanceof ButtonItem) {
                            if (sectionToBeRemoved) continue;
                        }
                        items.add(item);
                    }
                    adapter.items = items;
                }

                if (response.items != null) {
                    for (Item item : response.items) {
                        // Until the adapter is loaded, sections other than apps_and_games call
                        // addResponse for each non-sticky SectionItem. They also call it for a
                        // non-SectionItem item when exactly one item has been counted so far.
                        if (!adapter.loaded && !adapter.sectionId.equals("apps_and_games")) {
                            if (item instanceof SectionItem) {
                                SectionItem sectionItem = (SectionItem) item;
                                if (!sectionItem.sticky) {
                                    adapter.addResponse(response);
                                }
                            } else if (adapter.loadedItems == 1) {
                                adapter.addResponse(response);
                            }
                        }

                        // A folder becomes a header plus either a short run of ringtone cards with
                        // a "more" card, or a single horizontally scrolling row for other
                        // sections. With a cap of 3 and 5 files, three cards are added (maxItem
                        // goes 2, 1, 0, and 0 breaks), then the more card. A per-row value of 1 is
                        // swapped for the maximum per row.
                        if (item instanceof GalleryFolder) {
                            GalleryFolder folder = (GalleryFolder) item;
                            int maxItem;
                            adapter.items.add(new HeaderItem(folder));
                            if (adapter.sectionId.equals("ringtones")) {
                                maxItem = FileCardItem.getSectionItemPerRow(folder.family);
                                if (maxItem == 1) {
                                    maxItem = FileCardItem.getMaxItemPerRow();
                                }
                                for (File file : folder.files) {
                                    adapter.items.add(new FileCardItem(file));
                                    if (--maxItem <= 0)
                                        break;
                                }
                                adapter.items.add(new OverflowMoreCard(folder));
                            } else {
                                adapter.items.add(new OverflowScrollItem(
                                        adapter.context.getApplicationContext(), folder));
                            }
                        } else if (item instanceof GalleryCollection) {
                            // Collections follow the same rules as folders, with the card cap
                            // taken from the collection's family.
                            int maxItem;
                            GalleryCollection collection = (GalleryCollection)
                                    item;
                            adapter.items.add(new HeaderItem(collection));
                            if (adapter.sectionId.equals("ringtones")) {
                                maxItem = FileCardItem.getSectionItemPerRow(collection.family);
                                if (maxItem == 1) {
                                    maxItem = FileCardItem.getMaxItemPerRow();
                                }
                                for (File file : collection.files) {
                                    adapter.items.add(new FileCardItem(file));
                                    if (--maxItem <= 0)
                                        break;
                                }
                                adapter.items.add(new OverflowMoreCard(collection));
                            } else {
                                adapter.items.add(new OverflowScrollItem(
                                        adapter.context.getApplicationContext(), collection));
                            }
                        } else if (item instanceof GalleryFolderGroup) {
                            // A folder group becomes a header whose text is the string resource
                            // named "family_" plus the family, one button per folder, and a
                            // closing button for the family with sort -1 and the extra flag true.
                            GalleryFolderGroup group = (GalleryFolderGroup) item;
                            String headerText =
                                    ResourcesUtil.getStringByName("family_" + group.family);
                            adapter.items.add(new HeaderItem(headerText));
                            for (Folder folder : group.folders) {
                                adapter.items.add(new ButtonItem(folder, group.family));
                            }
                            adapter.items.add(new ButtonItem(group.family, -1, true));
                        }
                        // Every response item is counted, including unrecognised types.
                        // onTaskResult treats 0 as an empty section.
                        adapter.loadedItems += 1;
                    }
                }

                // When the browsing-limit check returned a callback, paging stops even if the
                // server reports more, so no loading row is added.
                adapter.hasMore = response.has_more;
                if (adapter.browsingLimitCallback != null) {
                    adapter.hasMore = false;
                }

                if (adapter.hasMore) {
                    // The loading row sits just before the trailing Spacer, which is the row a
                    // later error or retry replaces.
                    adapter.items.add(new LoadingItem());
                }

                // The Spacer is always the last row. onTaskResult and onRetry replace the row at
                // size - 2 on that basis.
                adapter.items.add(new Spacer());
                // The items are changed and the adapter notified on the main thread, where the list
                // reads them.
                new SectionAdapter.NotifyRunnable(adapter).run();

                // Only pages after the first are logged, under the SectionPagerFragment class
                // name, with the section id and page number.
                if (newExtras != null) {
                    page = newExtras.getInt("page_num", 0);
                    if (page > 1) {
                        LinkedHashMap<String, String> eventParams = new LinkedHashMap<>();
                        eventParams.put("section_id", sectionId);
                        eventParams.put("page_num", String.valueOf(page));
                        Analytics.logEvent(SectionPagerFragment.class.getSimpleName(), eventParams);
                    }
                }
                recyclerView.setVisibility(View.VISIBLE);
                // When the section has no items and no further pages, a "no file" message is shown
                // without a retry button. loadingView is hidden only in the other case.
                if (adapter.loadedItems == 0 && !adapter.hasMore) {
                    errorLabel.setText(R.string.no_file);
                    retryButton.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                } else {
                    loadingView.setVisibility(View.GONE);
                }
            } else {
                // With no rows at all, the error takes the whole screen and offers retry.
                // Otherwise hasError is set and the row before the trailing spacer becomes an
                // error row, so the rows already loaded stay visible.
                if (adapter.getItemCount() == 0) {
                    recyclerView.setVisibility(View.INVISIBLE);
                    errorLabel.setText(result.getErrorMessage());
                    retryButton.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.VISIBLE);
                } else {
                    // Replace the row before the trailing spacer with an error row
                    adapter.hasError = true;
                    int size = adapter.items.size();
                    if (size > 0) {
                        adapter.items.set(size - 2, new ErrorItem(result.error));
                    }
                    adapter.notifyDataSetChanged();
                }
            }
            // Cleared after both success and failure, so onLoadMore can start the next page.
            loading = false;
        }
    }

    // SectionAdapter$Listener implementations
    @Override
    public final void onFileSelected(File file) {
        // Recorded before forwarding, so the interstitial waits for the next onStart instead of
        // showing while the host reacts.
        adPending = true;
        if (listener != null) {
            listener.onFileSelected(file);
        }
    }

    @Override
    public final void onPlayFile(File file) {
        AudioPlayer.playFile(file);
    }

    @Override
    public final void onRetry() {
        // Mode 2 asks for the same request again. The row swap mirrors the error branch of
        // onTaskResult, so the spinner appears where the error row was.
        loading = true;
        // Replace the error row before the trailing spacer with a loading row
        int size = adapter.items.size();
        if (size > 0) {
            adapter.items.set(size - 2, new LoadingItem());
        }
        adapter.notifyDataSetChanged();
        Bundle extras = new Bundle();
        extras.putInt("mode", 2);
        worker.execute(itemsRequestKey, extras, this);
    }

    @Override
    public final void onLoadMore() {
        // The adapter may ask for more repeatedly while the user scrolls; the flag keeps only one
        // page request running at a time.
        if (!loading) {
            loading = true;
            Bundle extras = new Bundle();
            extras.putInt("mode", 4);
            worker.execute(itemsRequestKey, extras, this);
        }
    }

    @Override
    public final void onCategorySelected(String category, Category value) {
        if (listener != null) {
            listener.onCategorySelected(category, value);
        }
    }

    @Override
    public final void onCollectionSelected(Collection item) {
        if (listener != null) {
            listener.onCollectionSelected(item);
        }
    }

    @Override
    public final void onFolderSelected(GalleryFolder item) {
        if (listener != null) {
            // A folder with id 0 opens the family's page at the folder's sorting instead of a
            // folder screen.
            if (item.id == 0) {
                listener.onPageSelected(item.family, item.sorting);
            } else {
                listener.onFolderSelected(item);
            }
        }
    }

    @Override
    public final void onFamilySelected(String section, int tabIndex) {
        if (listener != null) {
            listener.onPageSelected(section, tabIndex);
        }
    }

    // Premium$FamilyFilterListener implementation
    @Override
    public final void onFamilyFilterChecked(boolean allowed) {
        // A change to the family filter clears the rows and starts again from the first page, with
        // the full-screen loading state.
        adapter.reset();
        loadItems();
    }
}
