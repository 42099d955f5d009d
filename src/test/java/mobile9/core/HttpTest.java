/*
 * Drives the Http client against a local server. The server echoes the request URI, returns 404
 * for "/missing", echoes the Cookie header for "/cookie" and holds "/slow" open until released.
 * The tests cover body and error results, rewriting of the gallery.example host to the
 * mobile9.server property, cookies set by setCookies, and cancelling a running call by its cache
 * key. Two latches order the cancel test: arrived shows the slow request is in the handler, and
 * release lets the handler finish.
 */
package mobile9.core;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import mobile9.util.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    private HttpServer server;
    private String base;
    /**
     * Opened by the handler once a "/slow" request has arrived.
     */
    private final CountDownLatch arrived = new CountDownLatch(1);
    /**
     * Holds the "/slow" handler. tearDown opens it so a handler thread left waiting can end.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws IOException {
        // Utils is given the application before any request is made.
        Utils.init(RuntimeEnvironment.getApplication());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool, so a blocked "/slow" handler does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // By default the body is the path plus query, for example "/a?b=1".
                String body = exchange.getRequestURI().toString();
                int code = 200;
                if (path.equals("/missing")) {
                    code = 404;
                } else if (path.equals("/cookie")) {
                    // String.valueOf turns a missing header into the text "null".
                    body = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
                } else if (path.equals("/slow")) {
                    arrived.countDown();
                    try {
                        // Waits at most 10 s if the test never releases it.
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                    }
                }
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(code, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        System.clearProperty("mobile9.server");
        // Released before stopping so a handler waiting on "/slow" returns.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void bodyAndErrors() {
        Result result = Http.request().url(base + "/a?b=1").execute();
        assertTrue(result.isSuccess());
        assertEquals("/a?b=1", result.data);
        // A 404 is expected to come back as Error.NETWORK.
        assertEquals(Error.NETWORK, Http.request().url(base + "/missing").execute().error);
    }

    @Test
    public void exampleHostGoesToServerSetting() {
        System.setProperty("mobile9.server", base);
        // The host is replaced by the server base while path and query are kept, so the echo reads
        // "/app/links/?lang=en".
        Result result = Http.request().url("http://gallery.example/app/links/?lang=en").execute();
        assertEquals("/app/links/?lang=en", result.data);
    }

    @Test
    public void cookiesFromSetCookiesAreSent() {
        System.setProperty("mobile9.server", base);
        // Cookies set for the login URL are expected on a later request to another path on the
        // same host.
        Http.setCookies("http://gallery.example/login/", "sid=abc; lang=en");
        String cookies = (String) Http.request().url("http://gallery.example/cookie").execute().data;
        assertTrue(cookies, cookies.contains("sid=abc"));
        assertTrue(cookies, cookies.contains("lang=en"));
    }

    @Test
    public void cancelEndsTheCall() throws Exception {
        final Result[] result = new Result[1];
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The cache key names this call so that Http.cancel can find it.
                result[0] = Http.request().url(base + "/slow").cacheKey("http_test.slow").execute();
            }
        });
        thread.start();
        // Cancels only after the request is known to be inside the handler.
        assertTrue(arrived.await(5, TimeUnit.SECONDS));
        Http.cancel("http_test.slow");
        thread.join(5000);
        // A cancelled call is expected to finish with Error.NETWORK instead of waiting for the
        // body.
        assertEquals(Error.NETWORK, result[0].error);
    }
}
