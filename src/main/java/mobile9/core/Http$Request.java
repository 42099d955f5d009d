/*
 * Builds a GET request through chained setters and runs it synchronously on Http's shared client.
 * It looks in Http's memory cache first, under the cache key and the URL, and caches only the
 * bodies of successful responses.
 */
package mobile9.core;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import mobile9.util.Utils;

/**
 * One GET request, built by Http.request().
 */
public class Http$Request {
    private String url;
    private String cacheKey;

    public Http$Request url(String url) {
        this.url = url;
        return this;
    }

    /**
     * Key of the in-memory cache, and tag for Http.cancel.
     */
    public Http$Request cacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
        return this;
    }

    public Call newCall() {
        return Http.client.newCall(new Request.Builder().url(url).tag(cacheKey).build());
    }

    /**
     * Blocks; run it off the UI thread. data is the body String.
     */
    public Result execute() {
        // Without a cache key, the cache is neither read nor written.
        String body = cacheKey != null ? Http.getCached(cacheKey, url) : null;
        if (body != null) {
            return new Result(null, body);
        }
        // The cache is checked before the network, so a body cached earlier can still be served
        // while offline.
        if (!Utils.isNetworkAvailable()) {
            return new Result(Error.OFFLINE);
        }
        try {
            Response response = newCall().execute();
            if (!response.isSuccessful()) {
                // The body of a failed response is closed so its connection is released; its
                // content is thrown away.
                response.body().close();
                return new Result(Error.NETWORK);
            }
            body = response.body().string();
        } catch (IOException e) {
            return new Result(Error.NETWORK);
        }
        if (cacheKey != null) {
            Http.putCached(cacheKey, url, body);
        }
        return new Result(null, body);
    }
}
