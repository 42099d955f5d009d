package mobile9.core;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One OkHttpClient for the app (Picasso downloads through it too). Its cookie jar is fed from the
 * WebView by setCookies. Bodies of successful requests are kept in memory under their cache key
 * (per URL, so each page of a list keeps its own) until clearCache; the key also tags the calls
 * for cancel.
 */
public class Http {
    static OkHttpClient client;
    private static CookieManager cookieManager;
    private static final Map<String, Map<String, String>> cache = new HashMap<>();

    public static synchronized void init() {
        if (client == null) {
            cookieManager = new CookieManager();
            client = new OkHttpClient();
            client.setCookieHandler(cookieManager);
            client.interceptors().add(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    return chain.proceed(request.newBuilder().url(toServer(request.urlString())).build());
                }
            });
        }
    }

    public static Http$Request request() {
        init();
        return new Http$Request();
    }

    public static void cancel(String key) {
        init();
        client.cancel(key);
    }

    public static void clearCache(String key) {
        synchronized (cache) {
            cache.remove(key);
        }
    }

    /**
     * The cookie string is the page's document.cookie ("a=1; b=2").
     */
    public static void setCookies(String url, String cookies) {
        init();
        List<String> values = new ArrayList<>();
        for (String cookie : cookies.split(";")) {
            if (!cookie.trim().isEmpty()) {
                values.add(cookie.trim() + "; path=/");
            }
        }
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("Set-Cookie", values);
        try {
            cookieManager.put(URI.create(toServer(url)), headers);
        } catch (IOException e) {
        }
    }

    /**
     * With the mobile9.server setting, a URL whose host ends in ".example" goes to that base with
     * the same path and query.
     */
    static String toServer(String url) {
        String server = Config.getServer();
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (server == null || httpUrl == null || !httpUrl.host().endsWith(".example")) {
            return url;
        }
        String query = httpUrl.encodedQuery();
        return server.replaceAll("/+$", "") + httpUrl.encodedPath() + (query != null ? "?" + query : "");
    }

    static String getCached(String key, String url) {
        synchronized (cache) {
            Map<String, String> bodies = cache.get(key);
            return bodies != null ? bodies.get(url) : null;
        }
    }

    static void putCached(String key, String url, String body) {
        synchronized (cache) {
            Map<String, String> bodies = cache.get(key);
            if (bodies == null) {
                bodies = new HashMap<>();
                cache.put(key, bodies);
            }
            bodies.put(url, body);
        }
    }
}
