/*
 * Shows one gallery as a paged grid of file cards: a family with a sort, a filter, a topic or a
 * collection. onCreate reads the arguments and builds cache keys from them. onActivityCreated
 * takes the backend and adapter stored in the BackgroundWorker under those keys, or creates and
 * stores them, so both survive the fragment being recreated. Page requests go through
 * worker.execute: runTask picks the page number and the backend load method, and onTaskResult
 * rebuilds the adapter's items from the Result. Adapter callbacks drive loading more, retrying,
 * audio playback, category selection and moving to the newest tab.
 */
package mobile9.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobile9.cronus.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import mobile9.activity.MainActivity;
import mobile9.adapter.GalleryAdapter;
import mobile9.adapter.GalleryAdapter$Listener;
import mobile9.adapter.layout.GallerySpanSizeLookup;
import mobile9.adapter.model.BlankItem;
import mobile9.adapter.model.ButtonItem;
import mobile9.adapter.model.ErrorItem;
import mobile9.adapter.model.FileCardItem;
import mobile9.adapter.model.GallerySeeNewest;
import mobile9.adapter.model.LoadingItem;
import mobile9.adapter.model.Spacer;
import mobile9.backend.GalleryBackend;
import mobile9.backend.LinksBackend;
import mobile9.backend.model.Category;
import mobile9.backend.model.CategoryLinks;
import mobile9.backend.model.Collection;
import mobile9.backend.model.File;
import mobile9.backend.model.Filter;
import mobile9.backend.model.GalleryCategoryResponse;
import mobile9.backend.model.GalleryCollectionsResponse;
import mobile9.backend.model.MemberFavoritesResponse;
import mobile9.backend.model.Response;
import mobile9.backend.model.TagResult;
import mobile9.common.Ad;
import mobile9.common.AudioPlayer;
import mobile9.common.Family;
import mobile9.common.Premium;
import mobile9.common.Premium$FamilyFilterListener;
import mobile9.common.ScreenSize;
import mobile9.common.Sort;
import mobile9.core.Analytics;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.core.BackgroundWorker$Callbacks;
import mobile9.core.Result;
import mobile9.util.ResourcesUtil;

public class GalleryFragment extends SearchableFragment implements View.OnClickListener, GalleryAdapter$Listener, Premium$FamilyFilterListener, BackgroundWorker$Callbacks {

    private BackgroundWorker worker;
    /**
     * These three prefixes are extended in onCreate with the sort, filter, topic, family and
     * collection, so galleries with different arguments never share a worker entry.
     */
    private String backendKey = "gallery_backend";
    private String itemsKey = "gallery_backend.get_items";
    private GalleryBackend backend;
    private String adapterKey = "gallery_adapter";
    GalleryAdapter adapter;
    /**
     * Set in onAttach only when the host activity implements the interface, and cleared in
     * onDetach; CategoryDialogListener reads it too, so every use checks for null.
     */
    GalleryFragment$Listener listener;

    String galleryFamilyId;
    private TagResult topic;
    private int sortType;
    private Filter filter;
    private String filterType;
    private String filterName;
    private Collection collection;
    /**
     * When true the fragment sits inside a pager and leaves the toolbar, options menu, analytics
     * and the standing audio listener to its parent.
     */
    private boolean hasPager;
    private String gallerySectionId;
    private CategoryLinks links;

    /**
     * True from the moment a page request is sent until onTaskResult handles it; onLoadMore uses
     * it to refuse overlapping requests.
     */
    private boolean loading;
    /**
     * Set when a file is opened, so the interstitial is shown once the fragment starts again after
     * the file screen.
     */
    private boolean pendingAd;

    private RecyclerView list;
    private View loadingView;
    private ProgressBar loadingIndicator;
    private View errorView;
    private TextView errorLabel;
    private Button retryButton;

    /**
     * Arguments are only set when given; with none, onCreate keeps every gallery field at its
     * default.
     */
    public static GalleryFragment newInstance(Bundle args) {
        GalleryFragment fragment = new GalleryFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        Bundle args = getArguments();
        if (args != null) {
            galleryFamilyId = args.getString("family_id");

            String topicJson = args.getString("topic_info");
            if (topicJson != null) {
                topic = App.getGson().fromJson(topicJson, TagResult.class);
            }

            // Defaults to -1 when absent. The link switch in runTask only maps 1, 2 and 3, so
            // -1 selects no link.
            sortType = args.getInt("sort_type", -1);

            String filterJson = args.getString("filter_info");
            if (filterJson != null) {
                filter = App.getGson().fromJson(filterJson, Filter.class);
            }
            filterType = args.getString("filter_type");
            filterName = args.getString("filter_name");

            String collectionJson = args.getString("collection_info");
            if (collectionJson != null) {
                collection = App.getGson().fromJson(collectionJson, Collection.class);
                // A collection carries its own family, which replaces any family_id argument.
                galleryFamilyId = collection.family;
            }

            hasPager = args.getBoolean("has_pager", false);

            // familyId and sectionId are inherited from SearchableFragment; a pager child leaves
            // them as the parent set them.
            if (!hasPager) {
                familyId = galleryFamilyId;
            }

            String linksJson = args.getString("links_info");
            if (linksJson != null) {
                links = App.getGson().fromJson(linksJson, CategoryLinks.class);
            }

            gallerySectionId = args.getString("section_id");
            if (gallerySectionId != null) {
                sectionId = gallerySectionId;
            }
        }

        // Example: sort 2, no filter, no topic, family x and no collection give
        // "gallery_backend.2.null.null.x.null"; the topic part uses TagResult's string form.
        String filterId = filter != null ? filter.id : null;
        String collectionId = collection != null ? String.valueOf(collection.id) : null;
        backendKey = String.format("%s.%s.%s.%s.%s.%s", backendKey, String.valueOf(sortType), filterId, topic, galleryFamilyId, collectionId);
        adapterKey = String.format("%s.%s.%s.%s.%s.%s", adapterKey, String.valueOf(sortType), filterId, topic, galleryFamilyId, collectionId);
        itemsKey = String.format("%s.%s.%s.%s.%s.%s", itemsKey, String.valueOf(sortType), filterId, topic, galleryFamilyId, collectionId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
        View v = inflater.inflate(R.layout.fragment_gallery, container, false);
        list = (RecyclerView) v.findViewById(R.id.list);
        Resources res = getResources();
        // In landscape the list is centred at the width of the screen_width dimension, e.g. a 1920
        // px screen with a 1080 px screen_width gives 420 px plus list_padding on each side.
        if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int hPadding = ScreenSize.getWidth() - res.getDimensionPixelSize(R.dimen.screen_width);
            hPadding /= 2;
            hPadding += res.getDimensionPixelSize(R.dimen.list_padding);
            list.setPadding(hPadding, 0, hPadding, 0);
        }
        loadingView = v.findViewById(R.id.loading);
        loadingIndicator = (ProgressBar) v.findViewById(R.id.loading_indicator);
        errorView = v.findViewById(R.id.error);
        errorLabel = (TextView) v.findViewById(R.id.error_label);
        retryButton = (Button) v.findViewById(R.id.retry);
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof GalleryFragment$Listener) {
            listener = (GalleryFragment$Listener) context;
        }
    }

    @Override
    public void onActivityCreated(Bundle inState) {
        super.onActivityCreated(inState);

        FragmentActivity act = getActivity();

        worker = new BackgroundWorker(act);
        // A backend already stored under this key, for example from before a rotation, is reused
        // with its page number and cache.
        backend = (GalleryBackend) worker.get(backendKey);
        if (backend == null) {
            // Order of precedence: a topic wins over a collection, which wins over a filter; with
            // none of them the plain family and sort gallery is built.
            if (topic != null) {
                backend = new GalleryBackend(galleryFamilyId, topic, filter, filterType);
            } else if (collection != null) {
                backend = new GalleryBackend(collection);
            } else if (filter != null) {
                backend = new GalleryBackend(galleryFamilyId, sortType, filter, filterType);
            } else {
                backend = new GalleryBackend(galleryFamilyId, sortType);
            }

            worker.put(backendKey, backend);
        }
        adapter = (GalleryAdapter) worker.get(adapterKey);
        if (adapter == null) {
            FragmentActivity activity = getActivity();
            Bundle args = getArguments();
            adapter = new GalleryAdapter(activity, this, args);
            worker.put(adapterKey, adapter);
        }

        GridLayoutManager grid = new GridLayoutManager(getContext(), FileCardItem.ITEMS_PER_ROW);
        // The span lookup gets the family id only for topic galleries and null otherwise.
        grid.setSpanSizeLookup(new GallerySpanSizeLookup(adapter, topic != null ? galleryFamilyId : null));
        list.setLayoutManager(grid);
        list.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared before showing, so each file opening triggers at most one interstitial.
        if (pendingAd) {
            pendingAd = false;
            Ad.showInterstitial();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes exactly what onResume registers, so no callback reaches a paused fragment.
        retryButton.setOnClickListener(null);
        Premium.removeFamilyFilterListener(this);
        AudioPlayer.setListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        retryButton.setOnClickListener(this);
        Premium.addFamilyFilterListener(this);
        // Inside a pager the audio listener is attached lazily by onPlayFile instead.
        if (!hasPager) {
            AudioPlayer.setListener(adapter);
        }
        MainActivity act = (MainActivity) getActivity();
        // The MainActivity cast means a standalone gallery is only hosted by MainActivity.
        if (!hasPager) {
            Toolbar t = act.toolbar;
            t.setVisibility(View.VISIBLE);
            act.tabLayout.setVisibility(View.GONE);
            act.appBarLayout.setVisibility(View.VISIBLE);
            String familyLabel = ResourcesUtil.getStringByName("family_" + galleryFamilyId);
            String mainTitle, subTitle = null;
            // With a topic and no filter name the title is the tag followed by the family label,
            // joined by one space; a filter name replaces both.
            if (topic != null) {
                if (filterName == null || filterName.isEmpty()) {
                    mainTitle = topic.tag;
                    subTitle = familyLabel;
                } else {
                    mainTitle = filterName;
                }
            } else if (collection != null) {
                mainTitle = collection.name != null ? collection.name : "";
            } else if (filter != null) {
                mainTitle = String.format("%s %s", filter.name, ResourcesUtil.getStringByName("family_" + galleryFamilyId));
            } else {
                mainTitle = "";
            }
            String title = mainTitle + (subTitle != null ? " " + subTitle : "");
            t.setTitle(title);

            String path = "";
            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            // A non-empty section id is reported instead of the family id, never both.
            if (gallerySectionId != null && !gallerySectionId.isEmpty()) {
                params.put("section_id", gallerySectionId);
            } else {
                params.put("family_id", galleryFamilyId);
            }
            if (topic != null) {
                path = "/topic/";
                params.put("topic", topic.tag);
            } else if (collection != null) {
                path = "/collection/";
                params.put("collection_id", String.valueOf(collection.id));
            } else if (filter != null) {
                params.put("folder_id", filter.id);
            }
            // The screen name is the class name plus "/topic/" or "/collection/" when one applies,
            // otherwise the bare class name.
            Analytics.trackScreen(getClass().getSimpleName() + path, params);
        }

        // An empty adapter means no page has loaded yet; a stored adapter with items but no files
        // means the previous load came back empty, so the empty state is shown again without a new
        // request.
        if (adapter.getItemCount() == 0) {
            loadFirstPage();
        } else if (adapter.hasNoFiles()) {
            showEmptyState();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter and backend live in the worker beyond the view, so they are emptied and
        // removed here, and the page task is cancelled so it cannot deliver to a destroyed
        // fragment.
        if (adapter != null) {
            adapter.fileCount = 0;
            adapter.items.clear();
            adapter.listener = null;
        }
        if (backend != null) {
            backend.clearCache();
        }
        if (worker != null) {
            worker.cancel(itemsKey);
            worker.remove(adapterKey);
            worker.remove(backendKey);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only a standalone gallery adds the search menu from SearchableFragment.
        if (!hasPager) {
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    /**
     * Static so callers can detach the adapter from the shared AudioPlayer without a fragment
     * instance.
     */
    public static void stopPlayback() {
        AudioPlayer.setListener(null);
    }

    /**
     * Mode 1 resets the backend to page 1. The loading overlay stays up until onTaskResult.
     */
    private void loadFirstPage() {
        loading = true;

        // Any earlier error view is hidden so the overlay shows only the spinner.
        errorView.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.VISIBLE);

        Bundle req = new Bundle();
        req.putInt("mode", 1);
        worker.execute(itemsKey, req, this);
    }

    /**
     * Topic galleries say there are no results, others that there are no files; the retry button
     * is hidden because reloading would return the same empty page.
     */
    private void showEmptyState() {
        errorLabel.setText(topic != null ? R.string.no_result : R.string.no_file);
        retryButton.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public final Result runTask(String key, Bundle params) {
        Result result;
        if (key.equals(itemsKey)) {
            // The sort type picks which category link, if any, is passed to the backend; an empty
            // link is treated as none.
            if (links != null) {
                String link = null;
                switch (sortType) {
                    case Sort.POPULAR:
                        link = links.popular;
                        break;
                    case Sort.NEWEST:
                        link = links.newest;
                        break;
                    case Sort.FEATURED:
                        link = links.featured;
                        break;
                }
                if (link != null && !link.isEmpty()) {
                    params.putString("link", link);
                }
            }

            // Mode 4 advances a page, mode 1 restarts at page 1, and mode 2 (retry) keeps the page
            // number, e.g. if loading page 4 failed after the increment, the retry asks for page 4
            // again.
            int mode = params.getInt("mode");
            if (mode == 4) {
                backend.pageNum++;
            } else if (mode == 1) {
                backend.pageNum = 1;
            }
            // The shared links are fetched first when not yet loaded; if that fails, its failed
            // Result is returned and no gallery page is requested.
            if (LinksBackend.isLoaded() || (result = LinksBackend.getInstance().getItems(params)).isSuccess()) {
                params.putInt("page_num", backend.pageNum);
                // The backend's own fields decide the load method, in the same precedence as its
                // construction, with manga handled separately.
                if (backend.topic != null) {
                    result = backend.loadTopic(params);
                } else if (backend.collection != null) {
                    result = backend.loadCollection(params);
                } else if (backend.familyId.equals("manga")) {
                    result = backend.loadManga(params);
                } else {
                    result = backend.loadGallery(params);
                }
            }
        } else {
            result = super.runTask(key, params);
        }
        return result;
    }

    @Override
    public final void onTaskResult(String key, Result result) {
        if (key.equals(itemsKey)) {
            // The spinner is hidden on success and failure alike.
            loadingIndicator.setVisibility(View.GONE);
            if (result.isSuccess()) {
                Response response = (Response) result.data;
                Bundle extras = result.extras;
                adapter.loadFailed = false;
                // Without extras the response is treated as page 1; otherwise the returned page
                // number decides whether items are rebuilt or appended, and the browsing limit is
                // checked for that page.
                int pageNum = 1;
                if (extras != null) {
                    pageNum = extras.getInt("page_num", 0);
                    adapter.premiumLimit = Premium.checkBrowsingLimit(adapter.context, pageNum);
                }
                MemberFavoritesResponse filesResponse = (MemberFavoritesResponse) response;
                String title;
                // Page 1 clears the seen ids and overflow categories and puts category buttons and
                // ads ahead of the files.
                if (pageNum == 1) {
                    adapter.fileIds.clear();
                    adapter.moreCategories.clear();
                    // Only a collections response supplies a title, and only on page 1.
                    title = response instanceof GalleryCollectionsResponse ? ((GalleryCollectionsResponse) response).name : null;
                    if (response instanceof GalleryCategoryResponse && Family.hasCategories(adapter.familyId) && adapter.showCategories) {
                        GalleryCategoryResponse categoryResponse = (GalleryCategoryResponse) response;
                        // Leave room for the "more" button when not all categories fit
                        int maxButtons = 4;
                        // Example: 3 categories give 3 buttons and an odd count, so one blank cell
                        // follows; 4 categories give 4 buttons and no more button.
                        if (categoryResponse.categories.length > 4) {
                            maxButtons = 3;
                        }
                        int count = 0;
                        for (Category category : categoryResponse.categories) {
                            if (count < maxButtons) {
                                adapter.items.add(new ButtonItem(category, adapter.familyId));
                            } else {
                                adapter.moreCategories.add(category);
                            }
                            count++;
                        }
                        if (categoryResponse.categories.length > maxButtons) {
                            adapter.items.add(new ButtonItem(ButtonItem.TYPE_MORE, true));
                            count++;
                        }
                        // Pad the button row to an even number of cells
                        if (count % 2 != 0) {
                            adapter.items.add(new BlankItem());
                        }
                    }
                    // The ads are shuffled, then at most one row's worth, getMaxItemPerRow, is
                    // placed before the files.
                    if (filesResponse.torvito_ads != null && filesResponse.torvito_ads.length > 0) {
                        List ads = Arrays.asList(filesResponse.torvito_ads);
                        Collections.shuffle(ads);
                        Iterator iterator = ads.iterator();
                        int added = 0;
                        // The loop stops early when there are fewer ads than a row holds.
                        do {
                            if (!iterator.hasNext()) {
                                break;
                            }
                            File file = (File) iterator.next();
                            adapter.items.add(new FileCardItem(file));
                            added++;
                        } while (added < FileCardItem.getMaxItemPerRow());
                    }
                } else {
                    // Drop the trailing rows of the previous page before appending
                    List<Object> kept = new ArrayList<>();
                    for (Object item : adapter.items) {
                        if (!(item instanceof Spacer) && !(item instanceof LoadingItem) && !(item instanceof GallerySeeNewest)) {
                            kept.add(item);
                        }
                    }
                    // The adapter's list is replaced by the filtered copy, not edited in place.
                    adapter.items = kept;
                    title = null;
                }
                // fileIds blocks a file already shown on an earlier page from being added twice,
                // yet fileCount still counts every file in the response.
                for (File file : filesResponse.files) {
                    String fileId = file.getFileId();
                    if (!adapter.fileIds.contains(fileId)) {
                        adapter.items.add(new FileCardItem(file));
                        adapter.fileIds.add(fileId);
                    }
                    adapter.fileCount++;
                }
                adapter.hasMore = filesResponse.has_more;
                // Reaching the premium browsing limit stops paging even when the server reports
                // more.
                if (adapter.premiumLimit != null) {
                    adapter.hasMore = false;
                }
                if (adapter.hasMore) {
                    adapter.items.add(new LoadingItem());
                } else if (!adapter.isTopic && !adapter.isCollection && adapter.sortType != Sort.NEWEST && adapter.fileCount > 0 && !adapter.familyId.equals("manga")) {
                    adapter.items.add(new GallerySeeNewest());
                    adapter.seeNewestShown = true;
                }
                // The list always ends with a Spacer, so the row before it is the loading row that
                // onTaskResult and onRetry replace at size - 2.
                adapter.items.add(new Spacer());
                // Runs the adapter refresh directly on this call, passing the page-1 title or
                // null.
                new GalleryAdapter.RefreshRunnable(adapter, title).run();
                if (adapter.hasNoFiles()) {
                    showEmptyState();
                } else {
                    list.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                }
            } else {
                // With nothing shown yet the whole list gives way to the error message; otherwise
                // only the loading row turns into an error row and the loaded items stay.
                if (adapter.getItemCount() == 0) {
                    list.setVisibility(View.INVISIBLE);
                    errorLabel.setText(result.getErrorMessage());
                    errorView.setVisibility(View.VISIBLE);
                } else {
                    mobile9.core.Error error = result.error;
                    adapter.loadFailed = true;
                    int size = adapter.items.size();
                    if (size > 0) {
                        // The loading row sits just before the trailing spacer
                        adapter.items.set(size - 2, new ErrorItem(error));
                    }
                    adapter.notifyDataSetChanged();
                }
            }
            // Reset for both outcomes so onLoadMore can send the next request.
            loading = false;
        } else {
            super.onTaskResult(key, result);
        }
    }

    @Override
    public final void onTitleLoaded(String title) {
        // A pager child leaves the toolbar to its parent.
        if (!hasPager) {
            ((MainActivity) getActivity()).toolbar.setTitle(title);
        }
    }

    @Override
    public final void onFileSelected(File file) {
        // Set before the listener opens the file, so onStart shows the ad on return.
        pendingAd = true;
        if (listener != null) {
            listener.onFileOpened(file);
        }
    }

    @Override
    public final void onPlayFile(File file) {
        // Inside a pager no audio listener is set by onResume, so the adapter is attached here on
        // first playback.
        if (!AudioPlayer.hasListener()) {
            AudioPlayer.setListener(adapter);
        }
        AudioPlayer.playFile(file);
    }

    @Override
    public final void onRetry() {
        // Set without checking the flag, since a retry follows a failed request that already
        // cleared it.
        loading = true;
        int size = adapter.items.size();
        if (size > 0) {
            // Replace the error row before the trailing spacer with a loading row
            adapter.items.set(size - 2, new LoadingItem());
        }
        adapter.notifyDataSetChanged();

        Bundle req = new Bundle();
        // Mode 2 keeps the backend's page number, so the failed page is requested again.
        req.putInt("mode", 2);
        worker.execute(itemsKey, req, this);
    }

    @Override
    public final void onLoadMore() {
        // At most one page request runs at a time. The flag stays set until onTaskResult.
        if (loading) {
            return;
        }
        // Example: a scroll that calls onLoadMore twice before page 2 arrives sends only one
        // request.
        loading = true;
        Bundle req = new Bundle();
        req.putInt("mode", 4);
        worker.execute(itemsKey, req, this);
    }

    @Override
    public final void onSeeNewest() {
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof GalleryPagerFragment) {
            GalleryPagerFragment pagerFragment = (GalleryPagerFragment) parentFragment;
            ViewPager viewPager = pagerFragment.pager;
            // The newest tab's index is one higher when the pager has an extra all tab first.
            int nextIndex = pagerFragment.hasAllTab ? 2 : 1;
            viewPager.setCurrentItem(nextIndex);
        }
    }

    @Override
    public final void onCategorySelected(Category category) {
        if (listener != null) {
            listener.onCategorySelected(galleryFamilyId, category);
        }
    }

    @Override
    public final void onCategoriesSelected(final List<Category> categories) {
        // The dialog rows follow the list order, so the clicked index in CategoryDialogListener
        // picks the matching Category.
        final List<String> items = new ArrayList<>();
        for (Category categorie : categories) {
            items.add(categorie.name);
        }

        new AlertDialog.Builder(getContext())
                .setItems(items.toArray(new String[items.size()]), new CategoryDialogListener(this, categories)).show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.retry) {
            loadFirstPage();
        }
    }

    @Override
    public final void onFamilyFilterChecked(boolean allowed) {
        // A change to the family filter discards every loaded item and the see-newest state, then
        // reloads from page 1.
        adapter.fileCount = 0;
        adapter.seeNewestShown = false;
        adapter.items.clear();
        adapter.notifyDataSetChanged();
        loadFirstPage();
    }
}
