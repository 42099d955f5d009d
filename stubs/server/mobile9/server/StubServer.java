/* Stand-in of the app's HTTP API (test code, plain JDK HttpServer): answers the app's `.example`
 * URLs, which mobile9.core.Http sends to baseUrl() keeping path and query, from the data in
 * stubs/server/data (read relative to the working directory). Run it in-process with
 * StubServer.start() or alone with main (prints its base URL). */
package mobile9.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StubServer {
    private static volatile boolean premium;
    private static volatile boolean landing = false;
    private static volatile String member;
    private static volatile String updateVersion;
    private static volatile boolean forceUpdate, storeUpdate, migrateUpdate;

    private final HttpServer http;
    private final Store store;

    private StubServer(int port) throws IOException {
        store = new Store("stubs/server/data");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Starts on a free loopback port: not premium, no member, landing off. */
    public static StubServer start() throws IOException {
        premium = false;
        member = null;
        landing = false;
        setUpdate(null, false, false, false);
        return new StubServer(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Only a test's own call makes the member premium; the server starts unpaid. */
    public static void setPremium(boolean on) {
        premium = on;
    }

    /** The member the member API reports (null = logged out). */
    public static void setMember(String name) {
        member = name;
    }

    /** Whether the links document carries the data's landing entry (off by default). */
    public static void setLanding(boolean on) {
        landing = on;
    }

    /** The version the update notice names (null: the data's), whether it is forced, goes through the store, names the market app to migrate to. */
    public static void setUpdate(String version, boolean force, boolean store, boolean migrate) {
        updateVersion = version;
        forceUpdate = force;
        storeUpdate = store;
        migrateUpdate = migrate;
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String[] path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/+");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            route(ex, path, q);
        } catch (RuntimeException e) {
            send(ex, 500, "application/json", Store.error(String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                if (!kv[0].isEmpty()) {
                    q.putIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static int number(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static String seg(String[] path, int i) {
        return i < path.length ? path[i] : "";
    }

    private void route(HttpExchange ex, String[] path, Map<String, String> q) throws IOException {
        int pg = number(q.get("pg"), 0);
        String mangaId = q.get("id");
        switch (seg(path, 0)) {
            case "app": // E1 /app/links/
                json(ex, store.links(landing));
                return;
            case "s": // E2 /s/<section>/[<pg>/]
                json(ex, store.section(seg(path, 1), pg > 0 ? pg : number(seg(path, 2), 1)));
                return;
            case "c": { // E3, E4, E7 /c/<family>/<pg>/<sort>/[sc_<folder>/]
                String folder = seg(path, 4).startsWith("sc_") ? seg(path, 4).substring(3) : "0";
                json(ex, store.gallery(seg(path, 1), seg(path, 3), number(folder, 0), pg > 0 ? pg : number(seg(path, 2), 1)));
                return;
            }
            case "topic": // E10 with cat=list, else E5
                json(ex, "list".equals(q.get("cat")) ? store.topicOverview(q) : store.topicGallery(q, Math.max(pg, 1)));
                return;
            case "search": // E9
                json(ex, store.search(q));
                return;
            case "cl": // E6 /cl/<id>/[<name>/<pg>/]
                json(ex, store.collectionPage(number(seg(path, 1), 0), pg > 0 ? pg : number(seg(path, 3), 1)));
                return;
            case "f": // E8
                json(ex, store.fileResponse(store.fileById(number(seg(path, 1), 0))));
                return;
            case "asf":
                json(ex, store.fileResponse(store.file(f -> Store.family(f).matches("apps|games") && seg(path, 1).equals(String.valueOf(Store.id(f))))));
                return;
            case "manga":
                if (seg(path, 1).equals("ch")) { // E11 /manga/ch/<manga id>/<chapter>/
                    json(ex, store.chapterPages(number(seg(path, 2), 0), number(seg(path, 3), 0)));
                } else { // E8 /manga/?id=<manga id>
                    json(ex, store.fileResponse(store.file(f -> Store.family(f).equals("manga") && String.valueOf(Store.id(f)).equals(mangaId))));
                }
                return;
            case "berry": // E12 ?act=notice&app=&ver=
                json(ex, "notice".equals(q.get("act")) ? store.notice(q.get("app"), q.get("ver"), updateVersion, forceUpdate, storeUpdate, migrateUpdate) : Store.error("Unknown act"));
                return;
            case "member": // E17
                member(ex, seg(path, 1), q);
                return;
            case "login": // E15
                // Every request method gets this same form back, including the POST the form
                // itself sends. The credentials are ignored, so a login here never sets the
                // member; only setMember sets it, and member/logout clears it.
                html(ex, "Login | examplesite", "<form method=\"post\" action=\"/login/\"><p><input name=\"username\" placeholder=\"Username\"></p>"
                        + "<p><input name=\"password\" type=\"password\" placeholder=\"Password\"></p><p><button>Login</button></p></form>");
                return;
            case "premium": // E16
                html(ex, "Premium | examplesite", (premium ? "<p>You are a premium member.</p>" : "<p>Go premium: no limits, every file.</p>")
                        + (q.containsKey("video") ? "<p>Thanks for watching.</p>" : "")
                        + "<p><a href=\"intent://watch_video\">Watch a video for a premium pass</a></p>"
                        + (member == null ? "<p><a href=\"intent://login\">Login</a></p>" : "<p>Logged in as " + member + "</p>"));
                return;
            default:
                binary(ex, path, q);
        }
    }

    private void member(HttpExchange ex, String action, Map<String, String> q) throws IOException {
        switch (action) {
            case "":
                String name = member;
                json(ex, Store.ok("member", name == null ? null : Store.obj("name", name, "avatar", Store.img("a", Store.slug(name)),
                        "cover_img", Store.img("c", Store.slug(name)), "is_premium", premium)));
                return;
            case "logout":
                member = null;
                json(ex, Store.ok());
                return;
            case "premium":
                json(ex, Store.ok("success", true, "premium_pass", premium, "cancel", false));
                return;
            case "prefer_google_play":
                json(ex, q.containsKey("on") ? Store.ok() : Store.error("Missing on"));
                return;
            default:
                json(ex, 404, Store.error("Not found"));
        }
    }

    /** Downloads /d/<id>/[?ch=<chapter>], update APKs /apk/<name>.apk, images /img/<kind>/<key>.png, media /media/<id>.<ext>. */
    private void binary(HttpExchange ex, String[] path, Map<String, String> q) throws IOException {
        String key = seg(path, path.length - 1);
        String base = key.replaceAll("\\.[a-z0-9]+$", "");
        switch (seg(path, 0)) {
            case "d": {
                JsonObject f = store.fileById(number(seg(path, 1), 0));
                if (f != null) {
                    String ext = Store.stringField(f, "ext", "");
                    ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + Store.slug(Store.stringField(f, "name", "file")) + "." + ext + "\"");
                    send(ex, 200, Media.contentType(ext), store.download(f, number(q.get("ch"), 0)));
                    return;
                }
                break;
            }
            case "apk":
                // The package is a zip whose AndroidManifest.xml is plain UTF-8 text rather than
                // the binary XML that a real Android package carries, so an Android installer
                // cannot install it. Only the content type and the downloaded bytes behave like an
                // update.
                send(ex, 200, Media.contentType("apk"), Media.zip(Map.of("AndroidManifest.xml", ("Stand-in update " + base).getBytes(StandardCharsets.UTF_8),
                    "classes.dex", Media.noise(48000, base.hashCode()))));
                return;
            case "img": {
                int[] size = sizeOf(seg(path, 1));
                String[] parts = base.split("_");
                if (size != null && path.length == 3) {
                    send(ex, 200, "image/png", Media.png(size[0], size[1], Media.colour(parts[0], parts.length > 1 ? number(parts[parts.length - 1], 0) : 0)));
                    return;
                }
                break;
            }
            case "media": {
                JsonObject f = store.fileById(number(base, 0));
                if (f != null) {
                    String ext = key.substring(base.length() + Math.min(1, key.length() - base.length()));
                    byte[] bytes = ext.equals("wav") ? Media.wav(Math.max(1, Store.intField(f, "dur")), 300 + Store.id(f) % 500)
                            : ext.equals("gif") ? Media.gif(32, 32, Media.colour(base, 0)) : Media.mp4(Store.stringField(f, "name", ""));
                    send(ex, 200, Media.contentType(ext), bytes);
                    return;
                }
                break;
            }
            default:
        }
        json(ex, 404, Store.error("Not found"));
    }

    /** Image sizes by kind: thumb, preview, full preview, manga page, avatar, cover. */
    private static int[] sizeOf(String kind) {
        switch (kind) {
            case "t": return new int[]{96, 96};
            case "p": return new int[]{180, 320};
            case "f": return new int[]{360, 640};
            case "m": return new int[]{360, 540};
            case "a": return new int[]{64, 64};
            case "c": return new int[]{360, 120};
            default: return null;
        }
    }

    private static void json(HttpExchange ex, JsonObject body) throws IOException {
        json(ex, 200, body);
    }

    private static void json(HttpExchange ex, int code, JsonObject body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void html(HttpExchange ex, String title, String body) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title.replace(" | examplesite", "") + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
