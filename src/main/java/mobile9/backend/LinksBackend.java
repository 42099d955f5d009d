package mobile9.backend;

import android.os.Bundle;

import com.google.gson.JsonSyntaxException;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobile9.backend.model.LandingContent;
import mobile9.backend.model.LinksResponse;
import mobile9.core.App;
import mobile9.core.Config;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.database.LinksTable;
import mobile9.util.Utils;

/**
 * The links document: every URL of the app (sections, galleries, search, topics, login, premium,
 * member), the families of each section, the landing content and the store, channel and source of
 * this build. It is kept in memory once loaded and cached in LinksTable per app version.
 */
public class LinksBackend {
    private static final String URL = "http://gallery.example/app/links/";
    private static final String CACHE_KEY = "links_backend";

    private static LinksBackend instance;
    private static volatile LinksResponse links;
    private static LinksBackend$Listener listener;

    public static synchronized LinksBackend getInstance() {
        if (instance == null) {
            instance = new LinksBackend();
        }
        return instance;
    }

    /**
     * The document in memory; else the cached one while it is under an hour old, or of any age
     * while offline; else a fresh one from the server. data is the LinksResponse.
     */
    public final Result getItems(Bundle params) {
        LinksResponse response = links;
        if (response != null) {
            return new Result(null, response, params);
        }
        LinksTable table = getTable();
        if (table != null) {
            Calendar expiry = Utils.calendarFromSeconds(table.getTimestamp());
            expiry.add(Calendar.SECOND, 3600);
            if (!Utils.isNetworkAvailable() || !Calendar.getInstance().after(expiry)) {
                try {
                    response = App.getGson().fromJson(table.getJsonData(), LinksResponse.class);
                } catch (JsonSyntaxException e) {
                    response = null;
                }
                if (response != null) {
                    links = response;
                    return new Result(null, response, params);
                }
            }
        }
        return refresh(params);
    }

    /**
     * Fetches the document from the server (it depends on the member, so it is fetched again after
     * a login) and caches it. The listener hears of the new document.
     */
    public final Result refresh(Bundle params) {
        Map<String, String> query = new HashMap<>();
        query.put("ver", Utils.getVersionName());
        Http.clearCache(CACHE_KEY);
        Result result = Http.request().url(buildUrl(URL, query)).cacheKey(CACHE_KEY).execute();
        if (!result.isSuccess()) {
            return result;
        }
        String json = (String) result.data;
        LinksResponse response;
        try {
            response = App.getGson().fromJson(json, LinksResponse.class);
        } catch (JsonSyntaxException e) {
            response = null;
        }
        if (response == null || response.status == null) {
            return new Result(mobile9.core.Error.DATA);
        }
        if (!response.status.equals("ok")) {
            if (response.messages != null && response.messages.length > 0) {
                result = new Result(mobile9.core.Error.CUSTOM);
                result.message = response.messages[0];
                return result;
            }
            return new Result(mobile9.core.Error.DATA);
        }
        LinksTable table = getTable();
        if (table == null) {
            table = new LinksTable();
            table.setApkVersion(Utils.getVersionName());
        }
        table.setJsonData(json);
        table.setTimestamp(Utils.nowSeconds());
        table.save();
        links = response;
        if (listener != null) {
            listener.refreshHomeSection();
        }
        return new Result(null, response, params);
    }

    private static LinksTable getTable() {
        return Select.from(LinksTable.class)
                .where(Condition.prop("apk_version").eq(Utils.getVersionName())).first();
    }

    public static boolean isLoaded() {
        return links != null;
    }

    public static void setListener(LinksBackend$Listener l) {
        listener = l;
    }

    /**
     * Adds the params with a key and a value (blank ones are left out) and the language to the
     * url. A missing url gives "".
     */
    public static String buildUrl(String url, Map<String, String> params) {
        if (url == null || url.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(url);
        char separator = url.indexOf('?') < 0 ? '?' : '&';
        Map<String, String> query = new HashMap<>();
        if (params != null) {
            query.putAll(params);
        }
        if (!query.containsKey("lang") && url.indexOf("lang=") < 0) {
            query.put("lang", Config.getLanguage());
        }
        for (Map.Entry<String, String> entry : query.entrySet()) {
            if (entry.getKey() == null || entry.getKey().isEmpty()
                    || entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            sb.append(separator).append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
            separator = '&';
        }
        return sb.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Update and download URLs get the same common params as the other URLs.
     */
    public static String processUrl(String url) {
        return buildUrl(url, null);
    }

    /**
     * The URL of a link key such as "sections.home" or "search.wallpapers", or "".
     */
    public static String getLink(String key) {
        LinksResponse response = links;
        String link = response != null && response.links != null ? response.links.get(key) : null;
        return link != null ? link : "";
    }

    /**
     * One of the urls (login, premium, video, member, logout, premium_status, prefer_google_play)
     * with the params added.
     */
    public static String getUrl(String key, Map<String, String> params) {
        LinksResponse response = links;
        return buildUrl(response != null && response.urls != null ? response.urls.get(key) : null, params);
    }

    public static String getLoginUrl() {
        LinksResponse response = links;
        return response != null && response.urls != null ? response.urls.get("login") : null;
    }

    public static String getPremiumUrl() {
        LinksResponse response = links;
        return response != null && response.urls != null ? response.urls.get("premium") : null;
    }

    public static String getChannel() {
        LinksResponse response = links;
        return response != null && response.channel != null ? response.channel : "";
    }

    public static String getStore() {
        LinksResponse response = links;
        return response != null && response.store != null ? response.store : "";
    }

    public static String getSource() {
        LinksResponse response = links;
        return response != null && response.source != null ? response.source : "";
    }

    /**
     * The supported families.
     */
    public static Set<String> getFamilies() {
        LinksResponse response = links;
        return response != null && response.family != null ? response.family.keySet() : Collections.<String>emptySet();
    }

    /**
     * The families of one section, in the document's order.
     */
    public static String[] getFamilies(String section) {
        List<String> families = new ArrayList<>();
        LinksResponse response = links;
        if (response != null && response.family != null) {
            for (Map.Entry<String, String> entry : response.family.entrySet()) {
                if (entry.getValue() != null && entry.getValue().equals(section)) {
                    families.add(entry.getKey());
                }
            }
        }
        return families.toArray(new String[families.size()]);
    }

    public static List<String> getSections() {
        LinksResponse response = links;
        return response != null && response.sections != null ? response.sections : Collections.<String>emptyList();
    }

    public static LandingContent getLandingContent() {
        LinksResponse response = links;
        return response != null ? response.landing : null;
    }
}
