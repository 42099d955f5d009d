/*
 * Loads gallery listings (categories, topics, collections, manga and plain gallery pages) for one
 * family, filter, topic or collection, serving them from the local database when possible and from
 * the network otherwise. Each load method first looks up a cached row keyed by the instance's
 * fields and the app language, and uses it if the device is offline or the row is under an hour
 * old. Otherwise it builds a URL with buildUrl, fetches it with Http and parses it with Gson.
 * Successful page fetches are written back to the table, and the files pass through
 * filterResponse. pageNum and lastFileId persist between calls, so paged loads rely on being made
 * in page order on one instance.
 */
package mobile9.backend;

import android.os.Bundle;

import com.google.gson.JsonSyntaxException;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile9.backend.model.CategoryLinks;
import mobile9.backend.model.Collection;
import mobile9.backend.model.File;
import mobile9.backend.model.Filter;
import mobile9.backend.model.GalleryCategoryResponse;
import mobile9.backend.model.GalleryCollectionsResponse;
import mobile9.backend.model.GalleryMangaResponse;
import mobile9.backend.model.GalleryTopicResponse;
import mobile9.backend.model.MemberFavoritesResponse;
import mobile9.backend.model.Response;
import mobile9.backend.model.TagResult;
import mobile9.common.Family;
import mobile9.common.Sort;
import mobile9.common.Thumb;
import mobile9.core.App;
import mobile9.core.Config;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.database.CollectionTable;
import mobile9.database.GalleryTable;
import mobile9.database.TopicTable;
import mobile9.util.Utils;

/**
 * An instance is bound to one query shape: a family plus sort type, optionally narrowed by a
 * filter or a topic, or else a single collection. The fields chosen by the constructor decide
 * which branch buildUrl takes and which columns the cache lookups match.
 */
public class GalleryBackend {

    /**
     * A file is shown only when its family is supported and its kind is neither "paid" nor
     * "private". filterResponse applies this to every file it receives.
     */
    public static boolean isFileVisible(File file) {
        return Family.isSupported(file.getFamilyId()) &&
               !file.kind.equals("paid") && !file.kind.equals("private");
    }

    /**
     * Stays null when built from a collection, and filterResponse then keeps files of any family.
     */
    public String familyId;
    /**
     * Public and set by callers before loadTopic, loadCollection, loadManga and loadGallery, which
     * use it as given. It starts at 0. loadCategory and loadMangaFolders force it to 1.
     */
    public int pageNum;
    public Collection collection;
    public TagResult topic;
    private Filter filter;
    private String filterId;
    private String filterType;
    private int sortType;

    /**
     * Set by filterResponse on pages 5, 10, 15 and so on. buildUrl sends it as "lfid" on the
     * following page (6, 11, 16 and so on).
     */
    private String lastFileId;

    /**
     * Uses sort type -1, so topic lookups go through the topic branch of buildUrl rather than a
     * sorted gallery link.
     */
    public GalleryBackend(String familyId, TagResult topic, Filter filter, String filterType) {
        this(familyId, -1, filter, filterType);
        this.topic = topic;
    }

    /**
     * Only collection is set. familyId, filter and filterId stay null and sortType stays 0, which
     * is the shape buildCacheKey and buildUrl see for collections.
     */
    public GalleryBackend(Collection collection) {
        this.collection = collection;
    }

    public GalleryBackend(String familyId, int sortType) {
        this(familyId, sortType, null, null);
    }

    /**
     * filterId copies filter.id so that the cache queries and the "ty" parameter can use it
     * without touching the filter object again.
     */
    public GalleryBackend(String familyId, int sortType, Filter filter, String filterType) {
        this.familyId = familyId;
        this.sortType = sortType;
        this.filterType = filterType;
        this.filter = filter;
        if (this.filter != null) filterId = this.filter.id;
    }

    /**
     * Returns either the category list or the folder list of page 1, chosen by the "filter_type"
     * bundle entry. The manga family is handled by loadMangaFolders instead. This method reads the
     * cache but never writes to it.
     */
    public final Result loadCategory(Bundle params) {
        Result result;

        // Manga has folders rather than categories, so it goes to a loader that returns the
        // folders directly.
        if (familyId.equals("manga")) {
            result = loadMangaFolders();

        } else {
            final String onFilterType = params.getString("filter_type");
            final String linksInfo = params.getString("links_info");
            String linkPopular = null;
            GalleryCategoryResponse loadResponse = null;

            // "links_info" is JSON for CategoryLinks. Its popular link, when present, replaces the
            // link that buildUrl would otherwise derive from the instance fields.
            if (linksInfo != null) {
                final CategoryLinks links = App.getGson().fromJson(linksInfo, CategoryLinks.class);
                if (links != null) {
                    linkPopular = links.popular;
                }
            }

            // Matches page 1 on family, filter id, filter type and language, without sort_type, so
            // a cached first page of any sort order can serve as the category source.
            final GalleryTable table = Select.from(GalleryTable.class)
                    .where(Condition.prop("family_id").eq(familyId),
                            Condition.prop("filter_id").eq(filterId),
                            Condition.prop("filter_type").eq(filterType),
                            Condition.prop("page_num").eq(1),
                            Condition.prop("lang").eq(Config.getLanguage())).first();
            // A row is fresh for 3600 seconds after its stored timestamp. A row saved at 10:00:00
            // is fresh until 11:00:00, and after that it is used only when there is no network.
            boolean cacheExpired = true;
            if (table != null) {
                final Calendar cal = Utils.calendarFromSeconds(table.getTimestamp());
                cal.add(Calendar.SECOND, 3600);
                cacheExpired = Calendar.getInstance().after(cal);

                // Offline: always use the cache; online: only while it is fresh
                if (!Utils.isNetworkAvailable() || !cacheExpired) {
                    try {
                        loadResponse = App.getGson().fromJson(table.getJsonData(), GalleryCategoryResponse.class);
                    } catch (JsonSyntaxException e) {}

                    if (loadResponse != null && loadResponse.status.equals("ok")) {
                        return pickFolderOrCategories(loadResponse, onFilterType);
                    }
                }
            }

            // Categories always come from the first page, and buildUrl reads pageNum, so it is set
            // before the URL is built.
            pageNum = 1;

            // buildUrl resolves links through LinksBackend, so the link table must be loaded
            // first. A failure to load it is returned unchanged to the caller.
            if (!LinksBackend.isLoaded()) {
                result = LinksBackend.getInstance().getItems(null);
                if (!result.isSuccess()) {
                    return result;
                }
            }

            // The true flag makes a cache key that ends in "filter", kept apart from the key used
            // by the page loaders. clearCache removes both.
            result = Http.request().url(buildUrl(linkPopular)).cacheKey(buildCacheKey(true)).execute();

            if (result.isSuccess()) {
                final String json = (String) result.data;
                try {
                    loadResponse = App.getGson().fromJson(json, GalleryCategoryResponse.class);
                } catch (JsonSyntaxException e) {}
                if (loadResponse != null) {
                    if (loadResponse.status.equals("ok")) {
                        return pickFolderOrCategories(loadResponse, onFilterType);
                    } else if (loadResponse.messages.length > 0) {
                        result = new Result(mobile9.core.Error.CUSTOM);
                        result.message = loadResponse.messages[0];
                        return result;
                    }
                }
                // This is reached only after a successful HTTP result whose body gave no usable
                // response. A failed HTTP result is returned as is.
                result = new Result(mobile9.core.Error.DATA);
            }
        }

        return result;
    }

    /**
     * Clears both HTTP cache entries for this instance: the page key and the category/folder key.
     * Database rows are not touched.
     */
    public final void clearCache() {
        Http.clearCache(buildCacheKey(false));
        Http.clearCache(buildCacheKey(true));
    }

    /**
     * Loads page pageNum of a topic. Cache rows are matched on type 3, topic tag, family, filter
     * id, page and language. A parse failure or a non-ok status on a cached row makes it fall
     * through to a network fetch.
     */
    public final Result loadTopic(Bundle params) {
        Result result;
        GalleryTopicResponse loadResponse = null;

        // topic must be non-null here. Only the instances built with the topic constructor set it.
        final TopicTable table = Select.from(TopicTable.class).where(Condition.prop("type").eq(3),
                Condition.prop("topic").eq(topic.tag),
                Condition.prop("family_id").eq(familyId),
                Condition.prop("filter_id").eq(filterId),
                Condition.prop("page_num").eq(pageNum),
                Condition.prop("lang").eq(Config.getLanguage())).first();
        boolean cacheExpired = true;

        if (table != null) {
            final Calendar cal = Utils.calendarFromSeconds(table.getTimestamp());
            cal.add(Calendar.SECOND, 3600);
            cacheExpired = Calendar.getInstance().after(cal);

            if (!Utils.isNetworkAvailable() || !cacheExpired) {
                try {
                    loadResponse = App.getGson().fromJson(table.getJsonData(), GalleryTopicResponse.class);
                } catch (JsonSyntaxException e) {}

                if (loadResponse != null) {
                    return filterResponse(loadResponse, params);
                }
            }
        }

        // The null link lets buildUrl choose the topic link, or topic.link when that is set.
        result = Http.request().url(buildUrl(null)).cacheKey(buildCacheKey(false)).execute();

        if (result.isSuccess()) {
            final String json = (String) result.data;
            try {
                loadResponse = App.getGson().fromJson(json, GalleryTopicResponse.class);
            } catch (JsonSyntaxException e) {}

            if (loadResponse != null) {
                if (loadResponse.status.equals("ok")) {
                    TopicTable dbTable;

                    // With no cached row, a new row is filled with every key column so that later
                    // lookups with the same instance fields will find it.
                    if (table == null) {
                        dbTable = new TopicTable();
                        dbTable.setType(3);
                        dbTable.setTopic(topic.tag);
                        dbTable.setFamilyId(familyId);
                        dbTable.setFilterId(filterId);
                        dbTable.setPageNum(pageNum);
                        dbTable.setLang(Config.getLanguage());
                    } else {
                        dbTable = table;
                        // A fresh page 1 replaces every cached page of this topic, family, filter
                        // and language, so pages saved from an earlier listing are not served
                        // after the new first page. The kept row object is then given the new JSON
                        // and timestamp and saved.
                        if (pageNum == 1) {
                            TopicTable.deleteAll(TopicTable.class,
                                    "topic = ? AND family_id = ? AND filter_id = ? AND lang = ? ",
                                    topic.tag, familyId, filterId, Config.getLanguage());
                        }
                    }

                    dbTable.setJsonData(json);
                    dbTable.setTimestamp(Utils.nowSeconds());
                    dbTable.save();

                    return filterResponse(loadResponse, params);

                } else if (loadResponse.messages.length > 0) {
                    result = new Result(mobile9.core.Error.CUSTOM);
                    result.message = loadResponse.messages[0];
                    return result;
                }
            }
            result = new Result(mobile9.core.Error.DATA);
        }

        return result;
    }

    /**
     * Loads page pageNum of the collection. Cache rows are keyed only by collection id, page and
     * language.
     */
    public final Result loadCollection(Bundle params) {
        Result result;
        GalleryCollectionsResponse loadResponse = null;

        final CollectionTable table = Select.from(CollectionTable.class)
                .where(Condition.prop("collection_id").eq(collection.id),
                        Condition.prop("page_num").eq(pageNum),
                        Condition.prop("lang").eq(Config.getLanguage())).first();
        boolean cacheExpired = true;

        if (table != null) {
            final Calendar cal = Utils.calendarFromSeconds(table.getTimestamp());
            cal.add(Calendar.SECOND, 3600);
            cacheExpired = Calendar.getInstance().after(cal);

            if (!Utils.isNetworkAvailable() || !cacheExpired) {
                try {
                    loadResponse = App.getGson().fromJson(table.getJsonData(), GalleryCollectionsResponse.class);
                } catch (JsonSyntaxException e) {}

                if (loadResponse != null) {
                    return filterResponse(loadResponse, params);
                }
            }
        }

        result = Http.request().url(buildUrl(null)).cacheKey(buildCacheKey(false)).execute();

        if (result.isSuccess()) {
            final String json = (String) result.data;
            try {
                loadResponse = App.getGson().fromJson(json, GalleryCollectionsResponse.class);
            } catch (JsonSyntaxException e) {
                Response r;
                try {
                    r = App.getGson().fromJson(json, Response.class);
                } catch (JsonSyntaxException e2) {
                    r = null;
                }
                if (r != null && r.messages != null && r.messages.length > 0) {
                    result = new Result(mobile9.core.Error.CUSTOM);
                    result.message = r.messages[0];
                    return result;
                }
            }

            if (loadResponse != null) {
                if (loadResponse.status.equals("ok")) {
                    CollectionTable dbTable;

                    if (table == null) {
                        dbTable = new CollectionTable();
                        dbTable.setCollectionId(collection.id);
                        dbTable.setPageNum(pageNum);
                        dbTable.setLang(Config.getLanguage());
                    } else {
                        dbTable = table;
                        // On a fresh page 1, every cached page of this collection in the current
                        // language is deleted first. deleteAll takes string arguments, so the int
                        // id is converted.
                        if (pageNum == 1) {
                            CollectionTable.deleteAll(CollectionTable.class,
                                    "collection_id = ? AND lang = ?",
                                    String.valueOf(collection.id), Config.getLanguage());
                        }
                    }

                    dbTable.setJsonData(json);
                    dbTable.setTimestamp(Utils.nowSeconds());
                    dbTable.save();

                    return filterResponse(loadResponse, params);

                } else if (loadResponse.messages.length > 0) {
                    result = new Result(mobile9.core.Error.CUSTOM);
                    result.message = loadResponse.messages[0];
                    return result;
                }
            }
            result = new Result(mobile9.core.Error.DATA);
        }

        return result;
    }

    /**
     * Loads page pageNum of the family's manga listing. Its cache rows share GalleryTable with
     * loadGallery but are matched only on family, page and language.
     */
    public final Result loadManga(Bundle params) {
        Result result;
        GalleryMangaResponse loadResponse = null;

        final GalleryTable table = Select.from(GalleryTable.class)
                .where(Condition.prop("family_id").eq(familyId),
                        Condition.prop("page_num").eq(pageNum),
                        Condition.prop("lang").eq(Config.getLanguage())).first();
        boolean cacheExpired = true;

        if (table != null) {
            final Calendar cal = Utils.calendarFromSeconds(table.getTimestamp());
            cal.add(Calendar.SECOND, 3600);
            cacheExpired = Calendar.getInstance().after(cal);

            if (!Utils.isNetworkAvailable() || !cacheExpired) {
                try {
                    loadResponse = App.getGson().fromJson(table.getJsonData(), GalleryMangaResponse.class);
                } catch (JsonSyntaxException e) {}

                if (loadResponse != null) {
                    return filterResponse(loadResponse, params);
                }
            }
        }

        result = Http.request().url(buildUrl(null)).cacheKey(buildCacheKey(false)).execute();

        if (result.isSuccess()) {
            final String json = (String) result.data;
            try {
                loadResponse = App.getGson().fromJson(json, GalleryMangaResponse.class);
            } catch (JsonSyntaxException e) {}

            if (loadResponse != null) {
                if (loadResponse.status.equals("ok")) {
                    GalleryTable dbTable;

                    if (table == null) {
                        dbTable = new GalleryTable();
                        dbTable.setFamilyId(familyId);
                        dbTable.setPageNum(pageNum);
                        dbTable.setLang(Config.getLanguage());
                    } else {
                        dbTable = table;
                        // Refreshing page 1 drops every row of this family and language in
                        // GalleryTable. That includes rows saved by loadGallery for any sort order
                        // or filter.
                        if (pageNum == 1) {
                            GalleryTable.deleteAll(GalleryTable.class,
                                    "family_id = ? AND lang = ?", familyId, Config.getLanguage());
                        }
                    }

                    dbTable.setJsonData(json);
                    dbTable.setTimestamp(Utils.nowSeconds());
                    dbTable.save();

                    return filterResponse(loadResponse, params);

                } else if (loadResponse.messages.length > 0) {
                    result = new Result(mobile9.core.Error.CUSTOM);
                    result.message = loadResponse.messages[0];
                    return result;
                }
            }
            result = new Result(mobile9.core.Error.DATA);
        }

        return result;
    }

    /**
     * Loads page pageNum of the plain gallery. Rows are matched on every key column, so each
     * combination of sort type, filter and page is cached separately.
     */
    public final Result loadGallery(Bundle params) {
        Result result;
        GalleryCategoryResponse loadResponse = null;
        // params may be null here, unlike in loadCategory. An optional "link" entry overrides the
        // link buildUrl would derive.
        final String link = params != null ? params.getString("link") : null;

        // filter_id and filter_type are null when there is no filter, so these conditions compare
        // against the null values saved in such rows.
        final GalleryTable table = Select.from(GalleryTable.class)
                .where(Condition.prop("family_id").eq(familyId),
                        Condition.prop("sort_type").eq(sortType),
                        Condition.prop("filter_id").eq(filterId),
                        Condition.prop("filter_type").eq(filterType),
                        Condition.prop("page_num").eq(pageNum),
                        Condition.prop("lang").eq(Config.getLanguage())).first();
        boolean cacheExpired = true;

        if (table != null) {
            final Calendar cal = Utils.calendarFromSeconds(table.getTimestamp());
            cal.add(Calendar.SECOND, 3600);
            cacheExpired = Calendar.getInstance().after(cal);

            if (!Utils.isNetworkAvailable() || !cacheExpired) {
                try {
                    loadResponse = App.getGson().fromJson(table.getJsonData(), GalleryCategoryResponse.class);
                } catch (JsonSyntaxException e) {}

                if (loadResponse != null) {
                    return filterResponse(loadResponse, params);
                }
            }
        }

        result = Http.request().url(buildUrl(link)).cacheKey(buildCacheKey(false)).execute();

        if (result.isSuccess()) {
            final String json = (String) result.data;
            try {
                loadResponse = App.getGson().fromJson(json, GalleryCategoryResponse.class);
            } catch (JsonSyntaxException e) {}

            if (loadResponse != null) {
                if (loadResponse.status.equals("ok")) {
                    GalleryTable dbTable;

                    if (table == null) {
                        dbTable = new GalleryTable();
                        dbTable.setFamilyId(familyId);
                        dbTable.setSortType(sortType);
                        dbTable.setFilterId(filterId);
                        dbTable.setFilterType(filterType);
                        dbTable.setPageNum(pageNum);
                        dbTable.setLang(Config.getLanguage());
                    } else {
                        dbTable = table;
                        // Page 1 refresh removes all pages of this exact family, sort, filter and
                        // language combination. The sort type is converted because deleteAll takes
                        // string arguments.
                        if (pageNum == 1) {
                            GalleryTable.deleteAll(GalleryTable.class,
                                    "family_id = ? AND sort_type = ? AND filter_id = ? AND filter_type = ? AND lang = ?",
                                    familyId, String.valueOf(sortType), filterId, filterType, Config.getLanguage());
                        }
                    }

                    dbTable.setJsonData(json);
                    dbTable.setTimestamp(Utils.nowSeconds());
                    dbTable.save();

                    return filterResponse(loadResponse, params);

                } else if (loadResponse.messages.length > 0) {
                    result = new Result(mobile9.core.Error.CUSTOM);
                    result.message = loadResponse.messages[0];
                    return result;
                }
            }

            result = new Result(mobile9.core.Error.DATA);
        }

        return result;
    }

    /**
     * Shared by the page loaders. Every response type passed in is cast to
     * MemberFavoritesResponse, so each must be that type or a subclass, or the cast throws
     * ClassCastException.
     */
    private Result filterResponse(Response response, Bundle params) {
        MemberFavoritesResponse r = (MemberFavoritesResponse)response;
        final ArrayList<File> files = new ArrayList<>();
        // Files are kept when they are visible and either the instance has no family, or it is a
        // topic query, or the file's family matches. Topic listings therefore keep files from all
        // supported families.
        for (final File f : r.files) {
            if (isFileVisible(f) &&
                (familyId == null || topic != null || f.getFamilyId().equals(familyId))) {
                files.add(f);
            }
        }
        r.files = files.toArray(new File[files.size()]);

        // Only pages 5, 10, 15 and so on record their last visible file. For example, on page 5
        // with 20 visible files, the id of file index 19 is stored for buildUrl to send with page
        // 6.
        if (pageNum % 5 == 0) {
            int pos = r.files.length - 1;
            // An empty array gives pos -1, so this test leaves lastFileId unchanged instead of
            // reading index -1.
            if (pos >= 0 && pos < r.files.length) {
                lastFileId = r.files[pos].getFileId();
            }
        }

        // Ads with id 0 are dropped from the list. A null ad list is left null.
        if (r.torvito_ads != null) {
            final ArrayList<File> ads = new ArrayList<>();
            for (final File f : r.torvito_ads) {
                if (f.id != 0) ads.add(f);
            }
            r.torvito_ads = ads.toArray(new File[ads.size()]);
        }

        // The original params bundle goes back with the filtered response so the caller gets its
        // request arguments together with the data.
        return new Result(null, r, params);
    }

    /**
     * Returns the manga folders from page 1. A cached row is used whatever its age and whether or
     * not the device is online, and a network result is not saved to the table here.
     */
    private Result loadMangaFolders() {
        GalleryMangaResponse loadResponse = null;

        final GalleryTable table = Select.from(GalleryTable.class)
                .where(Condition.prop("family_id").eq(familyId),
                        Condition.prop("page_num").eq(1),
                        Condition.prop("lang").eq(Config.getLanguage())).first();

        if (table != null) {
            try {
                loadResponse = App.getGson().fromJson(table.getJsonData(), GalleryMangaResponse.class);
            } catch (JsonSyntaxException e) {}

            if (loadResponse != null && loadResponse.status.equals("ok")) {
                return new Result(null, loadResponse.folders);
            }
        }

        // Folders come from the first page, so buildUrl must see page 1.
        pageNum = 1;

        final Result result = Http.request().url(buildUrl(null)).cacheKey(buildCacheKey(true)).execute();

        if (result.isSuccess()) {
            final String json = (String) result.data;
            try {
                loadResponse = App.getGson().fromJson(json, GalleryMangaResponse.class);
            } catch (JsonSyntaxException e) {}
            if (loadResponse != null) {
                if (loadResponse.status.equals("ok")) {
                    return new Result(null, loadResponse.folders);
                } else if (loadResponse.messages.length > 0) {
                    Result r = new Result(mobile9.core.Error.CUSTOM);
                    r.message = loadResponse.messages[0];
                    return r;
                }
            }
            return new Result(mobile9.core.Error.DATA);
        }

        return result;
    }

    /**
     * Any filter type other than "folders" returns the categories. A null filterType throws
     * NullPointerException at equals.
     */
    private static Result pickFolderOrCategories(GalleryCategoryResponse response, String filterType) {
        return filterType.equals("folders") ? new Result(null, response.folders) : new Result(null, response.categories);
    }

    /**
     * Chooses the base link in a fixed order of precedence: a provided link first, then topic,
     * then collection, then filter, then the family's sorted gallery link. It then adds the paging
     * and thumbnail parameters and hands both to LinksBackend.buildUrl. The info builder is filled
     * along the way but not used in the returned value.
     */
    private String buildUrl(String providedLink) {
        String link = providedLink;
        final String sort = Sort.getName(sortType);
        final Map<String, String> params = new HashMap<>();

        final StringBuilder info = new StringBuilder();

        // A provided link is used as is. No topic, page rewrite or filter parameters are added,
        // only the common parameters below.
        if (link != null) {
            info.append("link=").append(link).append(", ");
        } else if (topic != null) {
            if (familyId != null) {
                link = LinksBackend.getLink("topic."+familyId);
                // The filter id is sent as "ty" only for topic queries that have both a family and
                // a filter.
                if (filter != null) params.put("ty", filterId);
            } else {
                link = LinksBackend.getLink("gallery.topic");
            }

            info.append("mFamilyId=").append(familyId).append(", ");

            params.put("tp", topic.tag);

            // A link stored on the topic wins over the one looked up from LinksBackend.
            if (topic.link != null) {
                link = topic.link;
                info.append("mTopic.link=").append(topic.link).append(", ");
            }
        } else if (collection != null) {
            // A collection without a link gets one built from its id. Otherwise its link has its
            // page segment replaced through rewriteLink type 2.
            if (collection.link == null || collection.link.isEmpty()) {
                link = String.format("http://gallery.example/cl/%d/", Integer.valueOf(collection.id));
            } else {
                link = rewriteLink(2, collection.link, pageNum);
            }

            info.append("mCollection.link=").append(collection.link).append(", ");
        } else if (filter != null) {
            // The filter's links object has one field per sort name
            try {
                // Reads the field of filter.links whose name equals the sort name, by reflection.
                // If there is no such field, or it cannot be read, link stays null.
                link = (String)filter.links.getClass().getDeclaredField( sort ).get(filter.links);
            } catch (NoSuchFieldException | IllegalAccessException e) {}
        } else {
            // The key has the form "gallery.<familyId>.<sort>". The link found there has its page
            // segment set to pageNum by rewriteLink type 1.
            link = rewriteLink(1, LinksBackend.getLink("gallery." + familyId + "." + sort), pageNum);

            info.append("mFamilyId=").append(familyId).append(", ");
        }
        // The page number is sent as "pg" on every request, including requests that use a provided
        // link.
        params.put("pg", String.valueOf(pageNum));

        // Only pages 6, 11, 16 and so on carry "lfid". That is the id recorded by filterResponse
        // on the page before, provided it is set and not empty.
        if (pageNum > 1 && pageNum % 5 == 1) {
            if (lastFileId != null && !lastFileId.isEmpty()) {
                params.put("lfid", lastFileId);
            }
        }
        // Thumbnail sizes come from the instance family, or from the collection's family when
        // there is no instance family.
        if (familyId != null) {
            Thumb.putCardThumbSizes(familyId, params);
        } else if (collection != null) {
            Thumb.putCardThumbSizes(collection.family, params);
        }

        if (link == null || link.isEmpty()) {
            info.append("mFamilyId=").append(familyId).append(", ");
            info.append("LinksBackend.isLoaded()=").append(LinksBackend.isLoaded()).append(", ");
            info.append("families=").append(LinksBackend.getFamilies().toString());
        }

        // link may still be null or empty here, for example when a filter has no field for the
        // sort name. It is passed on as is.
        return LinksBackend.buildUrl(link, params);
    }

    /**
     * The parameter shadows the filter field. Null parts format as "null". For example, family
     * "wallpapers", sort 2, no filter, topic or collection, with the flag true, gives
     * "gallery_backend.wallpapers.2.null.null.null.null.filter".
     */
    private String buildCacheKey(boolean filter) {
        String tag = null;
        String collection = null;
        if (topic != null) {
            tag = topic.tag;
        }
        if (this.collection != null) {
            collection = String.valueOf(this.collection.id);
        }
        // pageNum is not part of the key, so every page of one query shares a single HTTP cache
        // entry.
        return String.format("gallery_backend.%s.%s.%s.%s.%s.%s.%s", familyId,
                String.valueOf(sortType), filterType, filterId, tag, collection, filter ? "filter" : "");
    }

    /* Replaces the page segment of a gallery (type 1) or collection (type 2) link */
    private static String rewriteLink(int type, String link, int pg)
    {
        String prefix = null;
        int pageIndex = 0;

        switch (type) {
            case 1:
                prefix = "c";
                pageIndex = 2;
                break;
            case 2:
                prefix = "cl";
                pageIndex = 3;
                break;
            default:
                return link;
        }

        // A malformed link is returned unchanged.
        try {
            final URL url = new URL(link);
            final List<String> items = new ArrayList<>();

            // Splitting on slashes gives empty strings for the leading slash and for doubled
            // slashes, and these are skipped.
            for (final String d : url.getPath().split("\\/"))
            {
                if (d.isEmpty()) continue;
                // The first non-empty segment must equal the prefix. If it does not, the loop
                // stops with no items, and the original link is kept.
                if (items.isEmpty() && !d.equals(prefix)) {
                    break;
                }
                // Segments are copied in order, so items.size() equals the index of the current
                // segment. A path shorter than pageIndex+1 segments gets no page number.
                if (items.size() == pageIndex) {
                    items.add(String.valueOf(pg));
                } else {
                    items.add(d);
                }
            }

            // Only the protocol, host, rebuilt path and query are used. For example, type 1 with
            // path "/c/wallpapers/1/" and pg 3 gives "/c/wallpapers/3/". Segments after the page
            // index are copied unchanged.
            if (!items.isEmpty()) {
                final StringBuilder path = new StringBuilder();
                for (final String i : items)
                {
                    path.append(i).append("/");
                }

                final String query = url.getQuery();

                link = url.getProtocol() + "://" + url.getHost() + "/" +
                       path.toString() + (query != null && !query.isEmpty() ? "?" + query : "");
            }

        } catch (MalformedURLException e) {}

        // This is either the rebuilt link or, for an unknown type, a non-matching prefix or a
        // malformed URL, the link as given.
        return link;
    }
}
