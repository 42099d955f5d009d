/*
 * Answers search requests described by a Bundle with query, section_id and family_id, and delivers
 * matches as a MatrixCursor with _id, title and result columns. For non-manga families it first
 * looks for a cached SearchTable row younger than one day. Otherwise it resolves a search link
 * through LinksBackend, fetches it over Http, caches the raw JSON and turns the tag results into
 * cursor rows. The manga family is instead searched locally, by matching the query against folder
 * names loaded through a lazily created GalleryBackend. Successful Results carry the request
 * bundle back as extras.
 */
package mobile9.backend;

import android.database.MatrixCursor;
import android.os.Bundle;

import com.google.gson.JsonSyntaxException;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import mobile9.backend.model.MangaFolder;
import mobile9.backend.model.SearchResponse;
import mobile9.backend.model.TagResult;
import mobile9.common.Sort;
import mobile9.core.App;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.database.SearchTable;
import mobile9.util.Utils;

public class SearchBackend {
    public String backendName = "search_backend";
    /**
     * Created on the first manga search and kept for all later ones.
     */
    private GalleryBackend galleryBackend;

    public final Result search(Bundle extras) {
        Result searchResult;
        String query = extras.getString("query");
        String sectionId = extras.getString("section_id");
        String familyId = extras.getString("family_id");
        // With neither a section nor a family there is nothing to search, and the caller receives
        // null instead of a Result.
        if (sectionId == null && familyId == null) {
            return null;
        }
        if (familyId == null || !familyId.equals("manga")) {
            if (query != null) {
                SearchResponse response = null;
                // Cache rows are keyed by the exact query text together with family and section.
                SearchTable cachedRow = Select.from(SearchTable.class).where(Condition.prop("query").eq(query), Condition.prop("family_id").eq(familyId), Condition.prop("section_id").eq(sectionId)).first();
                if (cachedRow != null) {
                    // Cached search results stay valid for one day
                    Calendar calendar = Utils.calendarFromSeconds(cachedRow.getTimestamp());
                    // 86400 seconds add one day to the stored time.
                    calendar.add(Calendar.SECOND, 86400);
                    if (Calendar.getInstance().before(calendar)) {
                        try {
                            response = App.getGson().fromJson(cachedRow.getJsonData(), SearchResponse.class);
                        } catch (JsonSyntaxException e) {
                        }
                        if (response != null) {
                            return toCursorResult(response, extras);
                        }
                    }
                }
                // The link table must be loaded before a search link can be looked up; if loading
                // fails, its error Result is returned as is.
                if (!LinksBackend.isLoaded()) {
                    Result defaultsResult = LinksBackend.getInstance().getItems(null);
                    if (!defaultsResult.isSuccess()) {
                        searchResult = defaultsResult;
                        return searchResult;
                    }
                }
                Map<String, String> queryParameters = new HashMap();
                // An empty query sends no q parameter, so the search link is requested without a
                // term.
                if (!query.isEmpty()) {
                    queryParameters.put("q", query);
                }
                String searchLink = "";
                if (sectionId != null) {
                    searchLink = LinksBackend.getLink("search.section." + sectionId);
                } else if (familyId != null) {
                    searchLink = LinksBackend.getLink("search." + familyId);
                }
                String searchUrl = "";
                if (!searchLink.isEmpty()) {
                    searchUrl = LinksBackend.buildUrl(searchLink, queryParameters);
                }
                // An empty link or URL is reported as the DATA error and no request is made.
                if (searchUrl.isEmpty()) {
                    searchResult = new Result(mobile9.core.Error.DATA);
                } else {
                    searchResult = Http.request().url(searchUrl).cacheKey(this.backendName).execute();
                    if (searchResult.isSuccess()) {
                        String responseRaw = (String) searchResult.data;
                        try {
                            response = App.getGson().fromJson(responseRaw, SearchResponse.class);
                        } catch (JsonSyntaxException e) {
                        }
                        if (response != null && response.status.equals("ok")) {
                            // An existing row is updated in place, which refreshes an expired
                            // entry instead of adding a second row for the same key.
                            if (cachedRow == null) {
                                cachedRow = new SearchTable();
                                cachedRow.setQuery(query);
                                cachedRow.setSectionId(sectionId);
                                cachedRow.setFamilyId(familyId);
                            }
                            cachedRow.setJsonData(responseRaw);
                            cachedRow.setTimestamp(Utils.nowSeconds());
                            cachedRow.save();
                            searchResult = toCursorResult(response, extras);
                        } else {
                            searchResult = new Result(mobile9.core.Error.DATA);
                        }
                    }
                }
            } else {
                // A null query yields a successful Result with no data, carrying only the extras.
                searchResult = new Result(null, null, extras);
            }
            return searchResult;
        }
        // Manga is searched locally by folder name
        int indexName = 0;
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "title", "result"});
        String term = extras != null ? extras.getString("query") : null;
        if (term != null) {
            // Matching ignores case because both the query and each folder name are lower-cased;
            // for example, query "Tower" matches folder "The tower".
            term = term.toLowerCase();
        }
        if (term != null) {
            if (this.galleryBackend == null) {
                this.galleryBackend = new GalleryBackend("manga", Sort.POPULAR);
            }
            // Folders come from the gallery backend built for manga with Sort.POPULAR; a failed
            // load or null data leaves the cursor empty, yet the Result still reports success.
            Result result = this.galleryBackend.loadCategory(null);
            if (result.isSuccess()) {
                MangaFolder[] folders = (MangaFolder[]) result.data;
                if (folders != null) {
                    for (MangaFolder folder : folders) {
                        if (folder.name.toLowerCase().contains(term)) {
                            // The result column holds the whole folder serialized to JSON; _id
                            // counts matches from 0.
                            cursor.addRow(new Object[]{Integer.valueOf(indexName), folder.name, App.getGson().toJson(folder, MangaFolder.class)});
                            indexName++;
                        }
                    }
                }
            }
        }
        searchResult = new Result(null, cursor, extras);
        return searchResult;
    }

    /**
     * Only TagResult entries become rows; other result kinds are skipped and do not advance the
     * index.
     */
    private static Result toCursorResult(SearchResponse response, Bundle extras) {
        int index = 0;
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "title", "result"});
        if (response.results != null) {
            for (mobile9.backend.model.Result result : response.results) {
                if (result instanceof TagResult) {
                    TagResult tagResult = (TagResult) result;
                    cursor.addRow(new Object[]{Integer.valueOf(index), tagResult.tag, App.getGson().toJson(tagResult, TagResult.class)});
                    index++;
                    // The limit is checked after adding a row, so at most 19 rows are produced:
                    // after the 19th tag the index is 19, and 19 + 1 reaches 20.
                    if (index + 1 >= 20) {
                        break;
                    }
                }
            }
        }
        return new Result(null, cursor, extras);
    }
}
