/*
 * Loads the detail response for one gallery file. It prefers a copy cached in FileTable under the
 * file id and language, and otherwise fetches the response over HTTP. loadFile first makes sure
 * LinksBackend has its items. It then either parses the cached JSON, or builds a URL, parses the
 * reply and saves it, and in both cases hands the response to filterResponse, which trims related
 * files and ads. The update_background flag in params links the two paths: it is set when a cached
 * copy is over an hour old, and when passed back in it makes loadFile skip the cache.
 */
package mobile9.backend;

import android.os.Bundle;

import com.google.gson.JsonSyntaxException;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import mobile9.backend.model.File;
import mobile9.backend.model.GalleryFileResponse;
import mobile9.backend.model.Response;
import mobile9.common.Thumb;
import mobile9.core.App;
import mobile9.core.Config;
import mobile9.core.Http;
import mobile9.core.Http$Request;
import mobile9.core.Result;
import mobile9.database.FileTable;
import mobile9.util.Utils;

public class FileBackend {
    private File file;

    public FileBackend(File file) {
        this.file = file;
    }

    public final Result loadFile(Bundle params) {
        Result result;
        // Links must be loaded before any URL is built; a failed load is returned unchanged.
        if (!LinksBackend.isLoaded()) {
            result = LinksBackend.getInstance().getItems(params);
            if (!result.isSuccess()) {
                return result;
            }
        }

        boolean backgroundUpdate = false;
        if (params != null) {
            backgroundUpdate = params.getBoolean("update_background", false);
        }

        FileTable fileTable = Select.from(FileTable.class)
                .where(Condition.prop("file_id").eq(file.getFileId()),
                        Condition.prop("lang").eq(Config.getLanguage()))
                .first();

        GalleryFileResponse response = null;
        // A background update skips the cache even when a row exists and goes straight to the
        // network.
        if (fileTable != null && !backgroundUpdate) {
            try {
                response = App.getGson().fromJson(fileTable.getJsonData(), GalleryFileResponse.class);
            } catch (JsonSyntaxException e) {
                // deserialize error - load from network
            }
            // A cached copy is returned even when stale. Example: saved at 10:00:00, the limit is
            // 11:00:00, so a call at 11:00:01 with network available flags update_background in
            // params.
            if (response != null) {
                Calendar c = Utils.calendarFromSeconds(fileTable.getTimestamp());
                c.add(Calendar.SECOND, 3600);
                if (Calendar.getInstance().after(c) && Utils.isNetworkAvailable()) {
                    // A new Bundle is created so the flag can travel back inside the Result.
                    if (params == null) {
                        params = new Bundle();
                    }
                    params.putBoolean("update_background", true);
                }
                return filterResponse(response, params);
            }
        }

        Http$Request request = Http.request();
        HashMap<String, String> urlParams = new HashMap<>();
        // The URL is links.file when present. Otherwise it is the asf path when asf_id is
        // non-empty, else the f path, which is replaced by the manga query form for that family.
        String url = file.links != null ? file.links.file : null;
        String family = file.family;
        if (url == null) {
            if (family == null) {
                // Family is defaulted to an empty string so the equals call and the Thumb size
                // lookups get a non-null value.
                family = "";
            }
            if (file.asf_id != null && !file.asf_id.isEmpty()) {
                url = String.format("http://gallery.example/asf/%s/", file.asf_id);
            } else {
                url = String.format("http://gallery.example/f/%s/", file.getFileId());
                if (family.equals("manga")) {
                    url = String.format("http://gallery.example/manga/?id=%s", file.getFileId());
                }
            }
        }

        Thumb.putCardThumbSizesAlt(family, urlParams);
        Thumb.putPreviewSizes(family, urlParams);

        url = LinksBackend.buildUrl(url, urlParams);

        // The cache key depends only on the file id, not on the language.
        result = request.url(url)
                .cacheKey(getCacheKey())
                .execute();

        if (result.isSuccess()) {
            String json = (String) result.data;
            try {
                response = App.getGson().fromJson(json, GalleryFileResponse.class);
            } catch (JsonSyntaxException e) {
                // When the reply does not fit GalleryFileResponse, it is read as a plain Response
                // and its first message becomes a CUSTOM error. With no message, response stays
                // null and the method ends in a DATA error.
                Response r = null;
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

            if (response != null) {
                if (response.status.equals("ok")) {
                    // The first successful fetch for this file and language creates the row; later
                    // fetches overwrite its JSON and timestamp.
                    if (fileTable == null) {
                        fileTable = new FileTable();
                        fileTable.setFileId(this.file.getFileId());
                        fileTable.setLang(Config.getLanguage());
                    }
                    fileTable.setJsonData(json);
                    fileTable.setTimestamp(Utils.nowSeconds());
                    fileTable.save();

                    if (params != null) {
                        // This network load is the refresh, so clearing the flag means the
                        // returned params no longer ask for one.
                        params.remove("update_background");
                    }

                    return filterResponse(response, params);
                } else if (response.messages != null && response.messages.length > 0) {
                    result = new Result(mobile9.core.Error.CUSTOM);
                    result.message = response.messages[0];
                    return result;
                }
            }

            // Reached when parsing gave null, or the status was not ok and no message came with
            // it.
            result = new Result(mobile9.core.Error.DATA);
        }
        return result;
    }

    /**
     * Changes the response in place. Related files drop hidden ones and the current file. Ads drop
     * id 0 and the entry matching the torvito id.
     */
    private Result filterResponse(GalleryFileResponse response, Bundle params) {
        // Assumes response.file is present; a null related_files array is left as is.
        if (response.file.related_files != null) {
            List<File> filtered = new ArrayList<>();
            for (File f : response.file.related_files) {
                if (GalleryBackend.isFileVisible(f) && !f.getFileId().equals(file.getFileId())) {
                    filtered.add(f);
                }
            }
            response.file.related_files = filtered.toArray(new File[filtered.size()]);
        }

        // Example: a torvito id of 7 and ad ids 0, 7 and 9 leave only the ad with id 9. With no
        // torvito the id is 0, which is filtered anyway.
        int torvito_id = (response.torvito != null && response.torvito.id != 0) ? response.torvito.id : 0;

        if (response.torvito_ads != null) {
            List<File> filtered = new ArrayList<>();
            for (File f : response.torvito_ads) {
                if (f.id != 0 && f.id != torvito_id) {
                    filtered.add(f);
                }
            }
            response.torvito_ads = filtered.toArray(new File[filtered.size()]);
        }

        return new Result(null, response, params);
    }

    public final String getCacheKey() {
        return String.format("file_backend.%s", file.getFileId());
    }
}
