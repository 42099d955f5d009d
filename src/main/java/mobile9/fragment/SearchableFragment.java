/*
 * Backs a searchable screen with a SearchView built in onCreateOptionsMenu. Text changes start
 * background searches through a BackgroundWorker under a per-instance key; runTask calls the
 * SearchBackend, and onTaskResult shows the returned cursor only if it still matches the typed
 * query and the current family or section. Submitting a query, or clicking a suggestion, passes a
 * TagResult or MangaFolder to the Listener that the attached context implements. The backend is
 * kept in the worker under backendKey between onActivityCreated and onDestroy, where its HTTP
 * requests and the pending search are cancelled.
 */
package mobile9.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.mobile9.cronus.R;

import mobile9.backend.SearchBackend;
import mobile9.backend.model.CategoryLinks;
import mobile9.backend.model.MangaFolder;
import mobile9.backend.model.TagResult;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.core.BackgroundWorker$Callbacks;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.util.ResourcesUtil;
import mobile9.util.Utils;

/**
 * Searchable top level screens.
 */
public abstract class SearchableFragment extends Fragment implements
        SearchView.OnQueryTextListener,
        SearchView.OnSuggestionListener,
        View.OnFocusChangeListener,
        BackgroundWorker$Callbacks {

    /**
     * When familyId is "manga", onQueryTextSubmit does nothing, any query length loads
     * suggestions, and clicked suggestions parse as MangaFolder instead of TagResult.
     */
    protected String familyId;
    protected String sectionId;
    protected String initialQuery;
    protected MenuItem searchMenuItem;
    protected SearchView searchView;
    protected SimpleCursorAdapter suggestionsAdapter;
    private String topicUrl;
    private SearchableFragment.Listener listener;
    /**
     * Set when a result for the empty query has been displayed; onFocusChange clears it and
     * reloads the empty-query suggestions.
     */
    private boolean emptyQueryShown;
    private boolean tagSubmitted;
    private SearchBackend backend;
    private BackgroundWorker worker;
    /**
     * Both keys get the epoch seconds appended in onCreate, e.g. "search_backend.12345" and
     * "search_backend.get_items.12345", so worker entries are tied to this instance's creation
     * time.
     */
    private String backendKey = "search_backend";
    private String itemsKey = "search_backend.get_items";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The same seconds value goes into both keys, so the backend key and the items key always
        // share one suffix.
        String secondsSinceEpoch = String.valueOf(Utils.nowSeconds());
        backendKey = String.format("%s.%s", backendKey, secondsSinceEpoch);
        itemsKey = String.format("%s.%s", itemsKey, secondsSinceEpoch);

        Bundle args = getArguments();
        if (args != null) {
            String linksInfo = args.getString("links_info");
            if (linksInfo != null) {
                CategoryLinks links = App.getGson().fromJson(linksInfo, CategoryLinks.class);

                // Derives topicUrl from the popular link: for a link containing "sc_42/list",
                // splitting on "sc_" gives "42/list", splitting that on "/" gives "42", and the
                // topic URL gets ty=42.
                String popular = links.popular;
                if (!popular.isEmpty()) {
                    String[] parts = popular.split("sc_");
                    if (parts.length > 1) {
                        parts = parts[1].split("\\/");
                        if (parts.length > 0) {
                            topicUrl = "http://gallery.example/topic/?ty=" + parts[0] + "&cat=list";
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-armed on each start, so onQueryTextSubmit opens at most one tag per start.
        tagSubmitted = false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Listener) {
            listener = (Listener) context;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The backend is looked up before it is created, so a SearchBackend already stored under
        // this backendKey is reused instead of replaced.
        worker = new BackgroundWorker(getActivity());

        backend = (SearchBackend) worker.get(backendKey);
        if (backend == null) {
            backend = new SearchBackend();
            worker.put(backendKey, backend);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Context context = getContext();
        if (context != null) {
            inflater.inflate(R.menu.menu_main, menu);

            // Retrieve the SearchView
            searchMenuItem = menu.findItem(R.id.search);
            if (searchMenuItem != null) {
                searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
                if (searchView != null) {
                    // search_src_text is the SearchView's internal text field, which is where the
                    // suggestion threshold and text size are set.
                    SearchView.SearchAutoComplete searchAutoComplete =
                            (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
                    if (searchAutoComplete != null) {
                        // Show suggestions even for an empty query
                        searchAutoComplete.setThreshold(0);

                        searchAutoComplete.setTextSize(17f);
                    }

                    searchView.setIconifiedByDefault(true);

                    searchView.setOnQueryTextListener(this);
                    searchView.setOnQueryTextFocusChangeListener(this);
                    searchView.setOnSuggestionListener(this);
                    // Suggestion rows must carry a "title" column for display and a "result"
                    // column, which onSuggestionClick reads as JSON.
                    suggestionsAdapter =
                            new SimpleCursorAdapter(context, android.R.layout.simple_list_item_1, null, new String[]{"title"}, new int[]{android.R.id.text1}, 0);
                    searchView.setSuggestionsAdapter(suggestionsAdapter);
                    // The hint names the family, e.g. a "family_wallpapers" string of "wallpapers
                    // hd" becomes "wallpapers HD" after lowercasing and the replace.
                    if (familyId != null
                            && !familyId.isEmpty()) {
                        String familyLabel = ResourcesUtil.getStringByName("family_" + familyId).toLowerCase();
                        if (familyId.equals("wallpapers")) {
                            familyLabel = familyLabel.replace("hd", "HD");
                        }
                        searchView.setQueryHint(String.format(getString(R.string.search_family), familyLabel));
                    }
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.search) {
            // Expanding the action view gives the SearchView focus, which leads to onFocusChange
            // with hasFocus true.
            MenuItemCompat.expandActionView(searchMenuItem);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Collapsing on stop means the search view is closed whenever the screen comes back.
        if (searchMenuItem != null) {
            // Collapse the search action view
            MenuItemCompat.collapseActionView(searchMenuItem);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels requests by the backend's name, then the pending search under itemsKey, then
        // drops the stored backend, so no result is delivered after the fragment is gone.
        if (backend != null) {
            Http.cancel(backend.backendName);
        }

        if (worker != null) {
            worker.cancel(itemsKey);
            worker.remove(backendKey);
        }
    }

    /**
     * Opens the tag page for the submitted query.
     *
     * @return true if the query has been handled by the listener, false to let the SearchView
     * perform the default action
     */
    @Override
    public final boolean onQueryTextSubmit(String query) {
        // Tags need more than two characters and are not supported for manga
        if (!tagSubmitted && !query.isEmpty() && query.length() > 2
                && (familyId == null || !familyId.equals("manga"))) {
            // Set before the listener is called, so a repeated submit before the next onStart
            // returns false.
            tagSubmitted = true;

            // The submit counts as handled even with no listener attached, so the SearchView's
            // default action never runs for a valid tag query.
            if (listener != null) {
                TagResult tagResult = new TagResult();
                tagResult.tag = query;
                if (topicUrl != null && !topicUrl.isEmpty()) {
                    tagResult.link = topicUrl;
                }
                listener.openTag(tagResult, familyId, sectionId);
            }
            return true;
        }
        return false;
    }

    /**
     * Loads suggestions for the changed query text.
     */
    @Override
    public final boolean onQueryTextChange(String query) {
        // Queries of one or two characters load nothing, except for manga
        if (query.isEmpty() || query.length() > 2 || (familyId != null && familyId.equals("manga"))) {
            // Section takes precedence: only one of section_id or family_id is sent, and
            // onTaskResult checks that one against the current scope.
            Bundle args = new Bundle();
            // E.g. typing "ab" outside manga starts no load, while "abc" or "" sends the query
            // with section_id or family_id.
            if (sectionId != null) {
                args.putString("section_id", sectionId);
            }
            else if (familyId != null) {
                args.putString("family_id", familyId);
            }
            args.putString("query", query);
            // Every load reuses itemsKey, so only this instance's runTask and onTaskResult act
            // on it.
            worker.execute(itemsKey, args, this);
        }
        // Null is passed to the adapter's changeCursor on every change, including one- and two-character
        // queries that start no load.
        suggestionsAdapter.changeCursor(null);
        return true;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // A section hint replaces the family hint set in onCreateOptionsMenu whenever the field
        // gains focus.
        if (hasFocus) {
            if (sectionId != null && !sectionId.isEmpty()) {
                String sectionLabel = ResourcesUtil.getStringByName("section_" + sectionId).toLowerCase();
                if (sectionId.equals("wallpapers")) {
                    sectionLabel = sectionLabel.replace("hd", "HD");
                }
                searchView.setQueryHint(String.format(getString(R.string.search_family), sectionLabel));
            }
            if (initialQuery != null) {
                searchView.setQuery(initialQuery, false);
            }
            else {
                // Setting the current text again without submitting keeps what the user typed when
                // focus returns.
                searchView.setQuery(searchView.getQuery().toString(), false);

                // Reload the suggestions for the empty query once they were shown
                if (emptyQueryShown) {
                    // Empty-query results are reloaded through onQueryTextChange("") only after they were shown
                    // once.
                    emptyQueryShown = false;
                    suggestionsAdapter.changeCursor(null);
                    onQueryTextChange("");
                }
            }
        }
        else {
            // Losing focus closes the search view and clears the suggestions, so stale rows are
            // not shown on the next open.
            MenuItemCompat.collapseActionView(searchMenuItem);

            suggestionsAdapter.changeCursor(null);
        }
    }

    @Override
    public final boolean onSuggestionSelect(int position) {
        // Returning false leaves selection by keyboard or trackball to the SearchView's default
        // handling.
        return false;
    }

    @Override
    public final boolean onSuggestionClick(int position) {
        // The row comes from the cursor set in onTaskResult, so positions refer to the last
        // accepted result.
        Cursor cursor = (Cursor) suggestionsAdapter.getItem(position);

        MenuItemCompat.collapseActionView(searchMenuItem);

        if (listener != null) {
            // The same "result" column is parsed as a MangaFolder for manga and as a TagResult
            // otherwise.
            String json = cursor.getString(cursor.getColumnIndex("result"));
            if (familyId != null && familyId.equals("manga")) {
                MangaFolder mangaFolder = App.getGson().fromJson(json, MangaFolder.class);
                listener.openMangaFolder(mangaFolder);
            } else {
                TagResult tagResult = App.getGson().fromJson(json, TagResult.class);
                listener.openTag(tagResult, familyId, sectionId);
            }
        }

        return true;
    }

    @Override
    public Result runTask(String itemsKey, Bundle args) {
        // Only this instance's items key triggers a backend search.
        if (itemsKey.equals(this.itemsKey)) {
            return backend.search(args);
        }
        // Loads for other keys yield null, and onTaskResult ignores null results.
        return null;
    }

    @Override
    public void onTaskResult(String itemsKey, Result result) {
        // Results for other keys, or null results, leave the adapter untouched.
        if (!itemsKey.equals(this.itemsKey) || result == null) {
            return;
        }

        suggestionsAdapter.notifyDataSetChanged();

        if (result.isSuccess()) {
            // Only show results that still match the current query
            Bundle queryArgs = result.extras;
            String songQuery = queryArgs.getString("query");
            String sectionSearch = queryArgs.getString("section_id");
            String familySearch = queryArgs.getString("family_id");

            // E.g. a search sent for "abc" returning after the user typed "abcd" fails this check
            // and the suggestions are cleared below.
            boolean songCheck = songQuery != null && songQuery.equals(searchView.getQuery().toString());
            // Args without section_id or family_id pass these checks, since onQueryTextChange sends at most one of
            // them.
            boolean sectionCheck = sectionSearch == null || sectionSearch.equals(sectionId);
            boolean familyCheck = familySearch == null || familySearch.equals(familyId);

            if (songCheck && sectionCheck && familyCheck) {
                Cursor cursor = (Cursor) result.data;
                suggestionsAdapter.changeCursor(cursor);
                // songQuery is non-null here because songCheck passed.
                if (songQuery.isEmpty()) {
                    emptyQueryShown = true;
                }
                return;
            }
        }

        // Reached on a failed search or a result that no longer matches the query or scope, so
        // outdated suggestions are removed.
        suggestionsAdapter.changeCursor(null);
    }

    /**
     * Implemented by the context the fragment is attached to.
     */
    public interface Listener {

        /**
         * Called from onSuggestionClick when familyId is "manga".
         */
        void openMangaFolder(MangaFolder mangaFolder);

        /**
         * Called for submitted tag queries and non-manga suggestion clicks; familyId and sectionId
         * may be null.
         */
        void openTag(TagResult tagResult, String familyId, String sectionId);
    }
}
