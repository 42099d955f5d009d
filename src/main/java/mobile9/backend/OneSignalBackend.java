/*
 * Marks a push notification as opened by sending a PUT with a JSON body to the OneSignal
 * notifications endpoint for the given id, then parses the reply into a OneSignalClick. markOpened
 * runs the request synchronously on the calling thread. It stores the raw reply, or a network
 * error, in lastResult and returns a separate Result built from it. Failures come back as error
 * codes rather than exceptions, except for non-IO throwables, which are rethrown after the stream
 * is closed.
 */
package mobile9.backend;

import com.google.gson.JsonSyntaxException;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import mobile9.backend.model.OneSignalClick;
import mobile9.core.App;
import mobile9.core.Result;
import mobile9.util.Utils;

public class OneSignalBackend {
    /**
     * Holds the raw-body Result of the latest request made by markOpened; every online call
     * overwrites it, and an offline call leaves it untouched.
     */
    private Result lastResult;

    public final Result markOpened(String id) {
        Result result;
        String responseRaw = null;
        // Without a network connection no request is built and the OFFLINE error is returned at
        // once.
        if (!Utils.isNetworkAvailable()) {
            result = new Result(mobile9.core.Error.OFFLINE);
        } else {
            OkHttpClient client = new OkHttpClient();
            client.setConnectTimeout(120, TimeUnit.SECONDS);
            client.setReadTimeout(120, TimeUnit.SECONDS);
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url("https://onesignal.com/api/v1/notifications/" + id);
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "{\"opened\":true, \"app_id\":\"YOUR_ONESIGNAL_APP_ID\"}");
            requestBuilder.addHeader("Content-Type", "application/json");
            requestBuilder.put(requestBody);
            InputStream responseStream = null;
            try {
                Response response = client.newCall(requestBuilder.build()).execute();
                // A non-2xx reply leaves responseRaw null, which is later mapped to the NETWORK
                // error, the same as an IOException.
                if (response.isSuccessful()) {
                    responseStream = new BufferedInputStream(response.body().byteStream());
                    BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));
                    StringBuilder responseStrBuilder = new StringBuilder();
                    // Lines are joined without separators, so the body loses its newlines; JSON
                    // parsing does not depend on them.
                    while (true) {
                        String line = responseStreamReader.readLine();
                        if (line == null) {
                            break;
                        }
                        responseStrBuilder.append(line);
                    }
                    responseRaw = responseStrBuilder.toString();
                }
                if (responseStream != null) {
                    try {
                        responseStream.close();
                    } catch (IOException e) {
                    }
                }
            } catch (IOException e) {
                if (responseStream != null) {
                    try {
                        responseStream.close();
                    } catch (IOException closeError) {
                    }
                }
            } catch (Throwable throwable) {
                if (responseStream != null) {
                    try {
                        responseStream.close();
                    } catch (IOException closeError) {
                    }
                }
                throw throwable;
            }
            if (responseRaw != null) {
                this.lastResult = new Result(null, responseRaw);
            } else {
                this.lastResult = new Result(mobile9.core.Error.NETWORK);
            }
            if (this.lastResult.isSuccess()) {
                OneSignalClick obj = null;
                try {
                    obj = App.getGson().fromJson((String) this.lastResult.data, OneSignalClick.class);
                } catch (JsonSyntaxException e) {
                }
                // A body that is not valid JSON, parses to null, or has success false becomes the
                // DATA error.
                if (obj == null || !obj.success) {
                    result = new Result(mobile9.core.Error.DATA);
                } else {
                    result = new Result(null, obj);
                }
            } else {
                result = new Result(mobile9.core.Error.NETWORK);
            }
        }
        return result;
    }
}
