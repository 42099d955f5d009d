package mobile9.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile9.backend.model.GalleryFile;
import mobile9.backend.model.MangaChapter;
import mobile9.core.App;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.database.MangaChapterTable;
import mobile9.util.Utils;

/**
 * The pages of the chapters of one manga. A chapter link answers
 * {"status":"ok","messages":[],"page_count":N,"pages":[url,...]}; the page URLs are kept in
 * MangaChapterTable by manga file id and chapter id.
 */
public class MangaBackend {
    public String mangaId;
    public GalleryFile file;
    /**
     * chapter_id to index: the latest chapter is 0, the chapters of the volumes follow.
     */
    public Map<String, Integer> chapterIndexes = new HashMap<>();
    public Map<Integer, MangaChapter> chaptersByIndex = new HashMap<>();

    public MangaBackend(String mangaId) {
        this.mangaId = mangaId;
    }

    /**
     * Tags the requests, for Http.cancel.
     */
    public final String getTag() {
        return "manga_backend." + mangaId;
    }

    /**
     * Asks the chapter link for its page count (data is an Integer). A request that fails on the
     * network is made again, tries times in all; tried counts the ones made.
     */
    public final Result fetchPageCount(String chapterLink, int tries, int tried) {
        Http.clearCache(getTag());
        Result result = Http.request().url(chapterLink).cacheKey(getTag()).execute();
        if (result.error == mobile9.core.Error.NETWORK && tried + 1 < tries) {
            return fetchPageCount(chapterLink, tries, tried + 1);
        }
        if (!result.isSuccess()) {
            return result;
        }
        JsonObject json = parse((String) result.data);
        if (json == null || !json.has("page_count")) {
            return new Result(mobile9.core.Error.DATA);
        }
        return new Result(null, Integer.valueOf(json.get("page_count").getAsInt()));
    }

    /**
     * The URLs of the first maxPage pages (data is a List of String). From the cache they are
     * read from the stored row; otherwise from the chapter link's answer, and then stored in table
     * (a new row when it is null).
     */
    public final Result getPageUrls(String chapterId, String chapterLink, int maxPage, boolean fromCache,
                                    MangaChapterTable table) {
        JsonArray pages = null;
        if (fromCache) {
            MangaChapterTable row = Select.from(MangaChapterTable.class)
                    .where(Condition.prop("manga_id").eq(file.getFileId()),
                            Condition.prop("chapter_id").eq(chapterId)).first();
            if (row != null) {
                try {
                    pages = App.getGson().fromJson(row.getJsonData(), JsonArray.class);
                } catch (JsonParseException e) {
                    pages = null;
                }
            }
        } else {
            // The answer fetchPageCount got is still in the Http cache.
            Result result = Http.request().url(chapterLink).cacheKey(getTag()).execute();
            if (!result.isSuccess()) {
                return result;
            }
            JsonObject json = parse((String) result.data);
            if (json != null && json.has("pages") && json.get("pages").isJsonArray()) {
                pages = json.getAsJsonArray("pages");
            }
        }
        if (pages == null) {
            return new Result(mobile9.core.Error.DATA);
        }
        List<String> urls = new ArrayList<>();
        for (JsonElement page : pages) {
            if (urls.size() >= maxPage) {
                break;
            }
            urls.add(page.getAsString());
        }
        if (!fromCache) {
            if (table == null) {
                table = new MangaChapterTable();
                table.setMangaId(file.getFileId());
                table.setChapterId(chapterId);
            }
            table.setMaxPage(maxPage);
            table.setJsonData(App.getGson().toJson(urls));
            table.setTimestamp(Utils.nowSeconds());
            table.save();
        }
        return new Result(null, urls);
    }

    private static JsonObject parse(String body) {
        JsonObject json;
        try {
            json = App.getGson().fromJson(body, JsonObject.class);
        } catch (JsonParseException e) {
            return null;
        }
        if (json == null || !json.has("status") || !json.get("status").getAsString().equals("ok")) {
            return null;
        }
        return json;
    }
}
