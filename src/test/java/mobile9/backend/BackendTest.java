/*
 * Runs backend code against a local HTTP server on a free port and checks how responses are parsed
 * and reused. The tests reach that server through the mobile9.server system property. The handler
 * picks the reply body by request path and counts requests per path in hits. The tests compare
 * those counts before and after a call to show whether a call went to the network or was answered
 * from memory or storage. The property is cleared and the server stopped after each test.
 */
package mobile9.backend;

import android.os.Bundle;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.GalleryFile;
import mobile9.backend.model.GalleryFolder;
import mobile9.backend.model.GalleryFolderGroup;
import mobile9.backend.model.SearchResponse;
import mobile9.backend.model.SectionItem;
import mobile9.backend.model.SectionResponse;
import mobile9.backend.model.TagResult;
import mobile9.backend.model.TopicResponse;
import mobile9.core.App;
import mobile9.core.Result;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    /**
     * The links document. "home" lists wallpapers then ringtones, in the order getFamilies("home")
     * is expected to return them. There is no "search.apps" key, which the getLink check relies
     * on.
     */
    private static final String LINKS = "{\"status\":\"ok\",\"messages\":[],"
            + "\"family\":{\"wallpapers\":\"home\",\"ringtones\":\"home\",\"apps\":\"apps\"},"
            + "\"sections\":[\"home\",\"apps\"],"
            + "\"links\":{\"sections.home\":\"http://gallery.example/s/home/\"},"
            + "\"urls\":{\"login\":\"http://gallery.example/login/\",\"premium_status\":\"http://gallery.example/premium/status/\"},"
            + "\"channel\":\"mobile9\",\"store\":\"mobile9\",\"source\":\"store\",\"landing\":null}";
    /**
     * Served for every path other than the links and topic paths, including the manga chapter
     * link. Its page_count of 3 is what fetchPageCount is expected to return.
     */
    private static final String CHAPTER = "{\"status\":\"ok\",\"messages\":[],\"page_count\":3,"
            + "\"pages\":[\"http://gallery.example/p/1.png\",\"http://gallery.example/p/2.png\",\"http://gallery.example/p/3.png\"]}";
    /**
     * Collection 3 has no family of its own. Its first file is "wallpapers" and its second has
     * none, which is the case the topic test checks.
     */
    private static final String TOPIC = "{\"status\":\"ok\",\"messages\":[],\"topic\":{\"files\":[]},"
            + "\"collections\":[{\"id\":3,\"files\":[{\"id\":1,\"family\":\"wallpapers\"},{\"id\":2}]}]}";

    private HttpServer server;
    /**
     * Request count per URL path. It is written from the server's handler thread, so updates take
     * the map's lock.
     */
    private final Map<String, Integer> hits = new HashMap<>();

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                synchronized (hits) {
                    // The first request to a path stores 1, and each later one adds 1, so
                    // "/app/links/" reads 1 after a single fetch.
                    hits.put(path, hits.containsKey(path) ? hits.get(path) + 1 : 1);
                }
                // "/app/links/" gets LINKS and "/t/" gets TOPIC. Any other path, such as
                // "/manga/chapter/7/", gets CHAPTER.
                byte[] body = (path.equals("/app/links/") ? LINKS : path.equals("/t/") ? TOPIC : CHAPTER).getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        System.setProperty("mobile9.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        // Cleared so that later tests in the same JVM do not keep sending requests to a stopped
        // server.
        System.clearProperty("mobile9.server");
        server.stop(0);
    }

    @Test
    public void polymorphicListsFollowTheirType() {
        // Each item's "type" field picks its model class: folder, collection, folder_group and
        // section map to items 0 to 3 in order.
        SectionResponse section = App.getGson().fromJson("{\"status\":\"ok\",\"items\":["
                + "{\"type\":\"folder\",\"id\":1,\"family\":\"wallpapers\",\"files\":[]},"
                + "{\"type\":\"collection\",\"id\":2,\"family\":\"ringtones\",\"files\":[]},"
                + "{\"type\":\"folder_group\",\"family\":\"apps\",\"folders\":[]},"
                + "{\"type\":\"section\",\"sticky\":true}]}", SectionResponse.class);
        assertTrue(section.items[0] instanceof GalleryFolder);
        assertTrue(section.items[1] instanceof GalleryCollection);
        assertEquals(2, ((GalleryCollection) section.items[1]).id);
        assertTrue(section.items[2] instanceof GalleryFolderGroup);
        assertTrue(((SectionItem) section.items[3]).sticky);

        SearchResponse search = App.getGson().fromJson(
                "{\"status\":\"ok\",\"results\":[{\"type\":\"tag\",\"tag\":\"cats\",\"link\":\"x\"}]}",
                SearchResponse.class);
        assertEquals("cats", ((TagResult) search.results[0]).tag);
    }

    @Test
    public void linksGettersReadTheLoadedDocument() {
        // Loads the links document from "/app/links/". Every getter below reads from that loaded
        // copy.
        Result result = LinksBackend.getInstance().refresh(null);
        assertTrue(result.isSuccess());
        assertTrue(LinksBackend.isLoaded());
        assertEquals(Arrays.asList("home", "apps"), LinksBackend.getSections());
        assertArrayEquals(new String[]{"wallpapers", "ringtones"}, LinksBackend.getFamilies("home"));
        assertTrue(LinksBackend.getFamilies().contains("apps"));
        assertEquals("http://gallery.example/s/home/", LinksBackend.getLink("sections.home"));
        // A key absent from "links" is expected to give an empty string, not null.
        assertEquals("", LinksBackend.getLink("search.apps"));
        assertEquals("http://gallery.example/login/", LinksBackend.getLoginUrl());
        assertEquals("mobile9", LinksBackend.getStore());
        assertEquals("store", LinksBackend.getSource());
        Map<String, String> params = new HashMap<>();
        params.put("on", "1");
        // A parameter with an empty name is expected to be left out of the query string.
        params.put("", "ignored");
        String url = LinksBackend.getUrl("premium_status", params);
        assertTrue(url, url.startsWith("http://gallery.example/premium/status/?") && url.contains("on=1"));
        assertTrue(url, !url.contains("ignored"));
        // A second load is answered from memory.
        LinksBackend.getInstance().getItems(null);
        // The count stays at 1, so getItems made no second request after refresh.
        assertEquals(Integer.valueOf(1), hits.get("/app/links/"));
    }

    @Test
    public void mangaPagesAreStoredAndReadBackFromTheCache() {
        // The backend works on a manga file whose manga_id matches the id given to the
        // constructor.
        MangaBackend backend = new MangaBackend("abc-1");
        backend.file = new GalleryFile();
        backend.file.family = "manga";
        backend.file.manga_id = "abc-1";
        String link = "http://gallery.example/manga/chapter/7/";

        Result count = backend.fetchPageCount(link, 20, 0);
        assertEquals(Integer.valueOf(3), count.data);
        Result fresh = backend.getPageUrls("7", link, 2, false, null);
        assertEquals(2, ((List<?>) fresh.data).size());
        // After both calls the chapter path has seen exactly one request.
        assertEquals(Integer.valueOf(1), hits.get("/manga/chapter/7/"));

        // The stored row answers without a request.
        Result cached = backend.getPageUrls("7", link, 2, true, null);
        assertEquals(fresh.data, cached.data);
        assertEquals(Integer.valueOf(1), hits.get("/manga/chapter/7/"));
    }

    @Test
    public void topicCollectionFilesWithoutFamilyTakeTheFirstOne() {
        // A collection with no family whose later file has none either.
        Bundle extras = new Bundle();
        extras.putString("topic", "cats");
        extras.putString("link", "http://gallery.example/t/");
        // The link points at "/t/", so the server answers with TOPIC.
        Result result = new TopicBackend("wallpapers", null, 0).loadTopic(extras);
        // File index 1 has no family, and neither does its collection. It is expected to take
        // "wallpapers", the family of the collection's first file.
        assertEquals("wallpapers", ((TopicResponse) result.data).collections[0].files[1].cardFamily);
    }
}
