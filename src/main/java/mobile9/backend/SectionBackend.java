/*
 * Loads one page of a section's content, serving it from a SectionTable cache row when fresh and
 * otherwise fetching it over Http and storing the raw JSON. loadSection keeps the page number in
 * the instance, so callers drive paging through the mode value: mode 1 restarts at page 1 and mode
 * 4 moves to the next page. Every returned page passes through filterItems, which drops items of
 * families that LinksBackend does not list and files that GalleryBackend hides. buildUrl derives
 * the request URL from the section link and inserts the page number into /s/<name>/ paths.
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
import java.util.Set;

import mobile9.backend.model.File;
import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.GalleryFolder;
import mobile9.backend.model.GalleryFolderGroup;
import mobile9.backend.model.Item;
import mobile9.backend.model.SectionResponse;
import mobile9.common.Thumb;
import mobile9.core.App;
import mobile9.core.Config;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.database.SectionTable;
import mobile9.util.Utils;

public class SectionBackend {
    /**
     * Concatenation of the section's families from LinksBackend, computed on the first load and
     * reused as part of the cache key.
     */
    private String families;
    /**
     * Starts at 0, so the first call needs mode 1, or mode 4, which also lands on 1, to request
     * page 1; other modes keep the current page.
     */
    private int pageNum;
    private String sectionId;

    public SectionBackend(String sectionId) {
        this.sectionId = sectionId;
    }

    public final Result loadSection(Bundle filters) {
        Result result;
        int mode = filters.getInt("mode");
        if (mode == 4) {
            this.pageNum++;
        } else if (mode == 1) {
            this.pageNum = 1;
        }
        // The page number, and later the data timestamp, are written into the filters bundle,
        // which is returned inside the Result.
        filters.putInt("page_num", this.pageNum);
        if (LinksBackend.isLoaded()) {
            result = null;
        } else {
            Result defaultsResult = LinksBackend.getInstance().getItems(null);
            if (defaultsResult.isSuccess()) {
                result = defaultsResult;
            } else {
                return defaultsResult;
            }
        }
        if (this.families == null) {
            StringBuilder familiesSb = new StringBuilder();
            // Family names are appended with no separator; for example, wallpapers and ringtones
            // become wallpapersringtones.
            for (String family : LinksBackend.getFamilies(this.sectionId)) {
                familiesSb.append(family);
            }
            this.families = familiesSb.toString();
        }
        // A cached page matches on section, families, page number and current language, so
        // switching language fetches fresh pages.
        SectionTable cachedRow = Select.from(SectionTable.class).where(Condition.prop("section_id").eq(this.sectionId), Condition.prop("families").eq(this.families), Condition.prop("page_num").eq(Integer.valueOf(this.pageNum)), Condition.prop("lang").eq(Config.getLanguage())).first();
        SectionResponse response = null;
        if (cachedRow != null) {
            // Cached pages stay valid for 30 minutes, or indefinitely while offline
            Calendar cachedCal = Utils.calendarFromSeconds(cachedRow.getTimestamp());
            cachedCal.add(Calendar.SECOND, 1800);
            boolean expired = Calendar.getInstance().after(cachedCal);
            boolean offline = !Utils.isNetworkAvailable();
            // While offline an expired row is still served; a row that fails to parse falls
            // through to the network request.
            if (offline || !expired) {
                response = null;
                try {
                    response = App.getGson().fromJson(cachedRow.getJsonData(), SectionResponse.class);
                } catch (JsonSyntaxException e) {
                }
                if (response != null) {
                    // For cached data, the timestamp reported is the row's own fetch time, not the
                    // current time.
                    filters.putInt("timestamp", cachedRow.getTimestamp());
                    return filterItems(response, filters);
                }
            }
        }
        result = Http.request().url(buildUrl()).cacheKey(cacheKey()).execute();
        if (result.isSuccess()) {
            String responseRaw = (String) result.data;
            try {
                response = App.getGson().fromJson(responseRaw, SectionResponse.class);
            } catch (JsonSyntaxException e) {
            }
            if (response == null || !response.status.equals("ok")) {
                result = new Result(mobile9.core.Error.DATA);
            } else {
                if (cachedRow == null) {
                    cachedRow = new SectionTable();
                    cachedRow.setSectionId(this.sectionId);
                    cachedRow.setFamilies(this.families);
                    cachedRow.setLang(Config.getLanguage());
                } else if (this.pageNum == 1) {
                    SectionTable.deleteAll(SectionTable.class, "section_id = ? AND families = ? AND lang = ?", this.sectionId, this.families, Config.getLanguage());
                }
                cachedRow.setPageNum(this.pageNum);
                cachedRow.setJsonData(responseRaw);
                int nowSeconds = Utils.nowSeconds();
                filters.putInt("timestamp", nowSeconds);
                cachedRow.setTimestamp(nowSeconds);
                cachedRow.save();
                return filterItems(response, filters);
            }
        }
        return result;
    }

    private static Result filterItems(SectionResponse response, Bundle filters) {
        List<Item> items = new ArrayList();
        Result result;
        if (LinksBackend.isLoaded()) {
            result = null;
        } else {
            Result defaultsResult = LinksBackend.getInstance().getItems(null);
            result = defaultsResult;
            if (!defaultsResult.isSuccess()) {
                return defaultsResult;
            }
        }
        Set<String> families = LinksBackend.getFamilies();
        // Only GalleryFolder, GalleryCollection and GalleryFolderGroup items are kept; any other
        // item type is dropped from the response.
        for (Item item : response.items) {
            if (item instanceof GalleryFolder) {
                GalleryFolder galleryFolder = (GalleryFolder) item;
                // Folders and collections outside the loaded family set are dropped entirely; in
                // the ones kept, the file array is replaced by the visible files, each tagged with
                // the container's family.
                if (families.contains(galleryFolder.family)) {
                    List<File> visibleFiles = new ArrayList();
                    for (File file : galleryFolder.files) {
                        if (GalleryBackend.isFileVisible(file)) {
                            file.family = galleryFolder.family;
                            visibleFiles.add(file);
                        }
                    }
                    galleryFolder.files = visibleFiles.toArray(new File[visibleFiles.size()]);
                    items.add(galleryFolder);
                }
            } else if (item instanceof GalleryCollection) {
                GalleryCollection galleryCollection = (GalleryCollection) item;
                if (families.contains(galleryCollection.family)) {
                    List<File> visibleFiles = new ArrayList();
                    for (File file : galleryCollection.files) {
                        if (GalleryBackend.isFileVisible(file)) {
                            file.family = galleryCollection.family;
                            visibleFiles.add(file);
                        }
                    }
                    galleryCollection.files = visibleFiles.toArray(new File[visibleFiles.size()]);
                    items.add(galleryCollection);
                }
            } else if (item instanceof GalleryFolderGroup) {
                // Folder groups pass through without family or file filtering.
                items.add(item);
            }
        }
        // The response object is modified in place and returned, with the filters bundle as
        // extras.
        response.items = items.toArray(new Item[items.size()]);
        return new Result(null, response, filters);
    }

    private String buildUrl() {
        Map<String, String> queryParameters = new HashMap();
        queryParameters.put("pg", String.valueOf(this.pageNum));
        Thumb.putOverflowCardThumbSizes(this.sectionId, queryParameters);
        String linkKey = "sections." + this.sectionId;
        String base = LinksBackend.getLink(linkKey);
        try {
            // Paths of the form /s/<name>/ get the page number appended as a path segment
            URL url = new URL(base);
            List<String> pathItems = new ArrayList();
            for (String pathItem : url.getPath().split("\\/")) {
                if (!pathItem.isEmpty()) {
                    if (pathItems.isEmpty() && !pathItem.equals("s")) {
                        break;
                    }
                    pathItems.add(pathItem);
                }
            }
            // Only paths of exactly two segments get the page appended; longer /s/ paths are
            // rebuilt with a trailing slash but no page.
            if (pathItems.size() == 2) {
                pathItems.add(String.valueOf(this.pageNum));
            }
            if (!pathItems.isEmpty()) {
                StringBuilder pathStrBuilder = new StringBuilder();
                for (String pathItem : pathItems) {
                    pathStrBuilder.append(pathItem).append("/");
                }
                String query = url.getQuery();
                // The rebuilt URL holds only protocol, host, path and query; the pg parameter is
                // added below in every case.
                base = url.getProtocol() + "://" + url.getHost() + "/" + pathStrBuilder.toString() + (query != null && !query.isEmpty() ? "?" + query : "");
            }
        } catch (MalformedURLException e) {
        }
        // A malformed base skips the rewrite and is passed to buildUrl unchanged.
        return LinksBackend.buildUrl(base, queryParameters);
    }

    /**
     * Used as the Http cache key for this section; it does not include the page number.
     */
    public final String cacheKey() {
        return String.format("section_backend.%s", this.sectionId);
    }
}
