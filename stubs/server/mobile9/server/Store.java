/* Stand-in server (test code): the store's data (stubs/server/data, read relative to the working
 * directory) and the JSON answers of API.md computed from it. */
package mobile9.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class Store {
    static final String GALLERY = "http://gallery.example";
    static final String[] SORTS = {"popular", "newest", "featured"};
    static final int PAGE = 4;
    private static final Gson GSON = new Gson();
    private static final List<String> MULTI_PREVIEW = Arrays.asList("apps", "games", "themes", "icons", "stickers");

    final JsonObject site;
    final List<JsonObject> files = new ArrayList<>();
    final Map<String, String> familySection = new LinkedHashMap<>();
    private final Map<String, byte[]> downloads = new ConcurrentHashMap<>();

    Store(String dir) throws IOException {
        site = JsonParser.parseString(read(dir + "/site.json")).getAsJsonObject();
        for (JsonElement e : JsonParser.parseString(read(dir + "/files.json")).getAsJsonArray()) {
            files.add(e.getAsJsonObject());
        }
        for (Map.Entry<String, JsonElement> s : site.getAsJsonObject("sections").entrySet()) {
            for (JsonElement f : s.getValue().getAsJsonArray()) {
                familySection.put(f.getAsString(), s.getKey());
            }
        }
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    // ---- small JSON helpers ----

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
            }
        }
        return o;
    }

    static JsonObject ok(Object... kv) {
        JsonObject o = obj(kv);
        o.addProperty("status", "ok");
        o.add("messages", new JsonArray());
        return o;
    }

    static JsonObject error(String message) {
        JsonObject o = obj("status", "error");
        JsonArray messages = new JsonArray();
        messages.add(message);
        o.add("messages", messages);
        return o;
    }

    static String stringField(JsonObject o, String k, String def) {
        return o.has(k) ? o.get(k).getAsString() : def;
    }

    static int intField(JsonObject o, String k) {
        return o.has(k) ? o.get(k).getAsInt() : 0;
    }

    static int id(JsonObject f) {
        return intField(f, "id");
    }

    static String family(JsonObject f) {
        return stringField(f, "family", "");
    }

    static List<String> tags(JsonObject f) {
        List<String> tags = new ArrayList<>();
        if (f.has("tags")) {
            f.getAsJsonArray("tags").forEach(t -> tags.add(t.getAsString()));
        }
        return tags;
    }

    static String label(String family) {
        return Character.toUpperCase(family.charAt(0)) + family.substring(1).replace('_', ' ');
    }

    static String slug(String name) {
        return name.toLowerCase().replaceAll("[^a-z0-9]+", "_");
    }

    static <T> List<T> page(List<T> list, int pg, int size) {
        int from = Math.min(list.size(), Math.max(0, pg - 1) * size);
        return list.subList(from, Math.min(list.size(), from + size));
    }

    // ---- data look-ups ----

    JsonObject file(Predicate<JsonObject> p) {
        return files.stream().filter(p).findFirst().orElse(null);
    }

    JsonObject fileById(int id) {
        return file(f -> id(f) == id);
    }

    List<String> sections() {
        return new ArrayList<>(site.getAsJsonObject("sections").keySet());
    }

    List<String> sectionFamilies(String section) {
        return familySection.keySet().stream().filter(f -> familySection.get(f).equals(section)).collect(Collectors.toList());
    }

    /** [id, name] pairs of the family's folders (its categories). */
    List<JsonArray> folders(String family) {
        List<JsonArray> list = new ArrayList<>();
        JsonObject all = site.getAsJsonObject("folders");
        if (all.has(family)) {
            all.getAsJsonArray(family).forEach(e -> list.add(e.getAsJsonArray()));
        }
        return list;
    }

    JsonArray folderById(int id) {
        for (String family : familySection.keySet()) {
            for (JsonArray folder : folders(family)) {
                if (folder.get(0).getAsInt() == id) {
                    return folder;
                }
            }
        }
        return null;
    }

    List<JsonObject> collections() {
        List<JsonObject> list = new ArrayList<>();
        site.getAsJsonArray("collections").forEach(e -> list.add(e.getAsJsonObject()));
        return list;
    }

    List<JsonObject> collectionFiles(JsonObject c) {
        List<JsonObject> list = new ArrayList<>();
        c.getAsJsonArray("files").forEach(e -> list.add(fileById(e.getAsInt())));
        return list;
    }

    /** The files in the order of a sort name; featured keeps only the featured ones. */
    List<JsonObject> sorted(List<JsonObject> in, String sort) {
        Comparator<JsonObject> order;
        if ("newest".equals(sort)) {
            order = Comparator.comparing((JsonObject f) -> stringField(f, "date", "")).reversed();
        } else if ("featured".equals(sort)) {
            in = in.stream().filter(f -> intField(f, "feat") > 0).collect(Collectors.toList());
            order = Comparator.comparingInt((JsonObject f) -> intField(f, "feat")).reversed();
        } else {
            order = Comparator.comparingInt((JsonObject f) -> intField(f, "pop")).reversed();
        }
        return in.stream().sorted(order).collect(Collectors.toList());
    }

    /** Files of the families (null = all), of one folder (0 = any) and with a tag (null or empty = any). */
    List<JsonObject> select(List<String> families, int folder, String tag) {
        return files.stream().filter(f -> families == null || families.contains(family(f)))
                .filter(f -> folder == 0 || intField(f, "folder") == folder)
                .filter(f -> tag == null || tag.isEmpty() || tags(f).contains(tag.toLowerCase()))
                .collect(Collectors.toList());
    }

    // ---- model objects ----

    static String img(String kind, Object key) {
        return GALLERY + "/img/" + kind + "/" + key + ".png";
    }

    static String fileUrl(JsonObject f) {
        return family(f).equals("manga") ? GALLERY + "/manga/?id=" + id(f) : GALLERY + "/f/" + id(f) + "/";
    }

    static CategoryLinks links(String family, int folder) {
        CategoryLinks links = new CategoryLinks();
        String tail = folder == 0 ? "" : "sc_" + folder + "/";
        links.popular = GALLERY + "/c/" + family + "/1/popular/" + tail;
        links.newest = GALLERY + "/c/" + family + "/1/newest/" + tail;
        links.featured = GALLERY + "/c/" + family + "/1/featured/" + tail;
        return links;
    }

    /** CategoryLinks of the app: one URL per sort name. */
    static final class CategoryLinks {
        String popular, newest, featured;
    }

    JsonObject folder(String family, JsonArray f) {
        int id = f.get(0).getAsInt();
        return obj("id", String.valueOf(id), "name", f.get(1).getAsString(), "family", family, "links", links(family, id));
    }

    String folderName(JsonObject f) {
        JsonArray folder = folderById(intField(f, "folder"));
        return folder != null ? folder.get(1).getAsString() : label(family(f));
    }

    static String size(int bytes) {
        return bytes < 1024 ? bytes + " B" : String.format("%.1f KB", bytes / 1024f);
    }

    List<String> previews(JsonObject f, String kind) {
        List<String> list = new ArrayList<>();
        for (int i = 1; i <= (MULTI_PREVIEW.contains(family(f)) ? 2 : 1); i++) {
            list.add(img(kind, id(f) + "_" + i));
        }
        return list;
    }

    JsonObject chapter(JsonObject manga, int number) {
        return obj("chapter_id", String.valueOf(id(manga) * 100 + number), "name", "Chapter " + number,
                "links", obj("chapter", GALLERY + "/manga/ch/" + id(manga) + "/" + number + "/"));
    }

    int chapterCount(JsonObject manga) {
        int count = 0;
        for (JsonElement v : manga.getAsJsonArray("vols")) {
            count += v.getAsInt();
        }
        return count;
    }

    /** A File (card). */
    JsonObject card(JsonObject f) {
        int id = id(f);
        String family = family(f), ext = stringField(f, "ext", "");
        String media = null;
        if (family.equals("ringtones") || family.equals("notifications") || family.equals("audiobooks")) {
            media = GALLERY + "/media/" + id + ".wav";
        } else if (family.equals("videos") || ext.equals("gif")) {
            media = GALLERY + "/media/" + id + "." + ext;
        }
        JsonObject c = obj("id", id, "family", family, "name", stringField(f, "name", ""), "thumb", img("t", id),
                "folder", folderName(f), "price", stringField(f, "price", "free"), "size", size(download(f, 0).length),
                "ext", ext, "kind", stringField(f, "kind", "free"), "ff", f.has("ff") && f.get("ff").getAsBoolean(),
                "previews", previews(f, "p"), "duration", f.has("dur") ? intField(f, "dur") : null,
                "links", obj("file", fileUrl(f), "media", media, "share", fileUrl(f), "download", GALLERY + "/d/" + id + "/"));
        if (family.equals("apps") || family.equals("games")) {
            c.addProperty("app_id", "com.example." + slug(stringField(f, "name", "")));
            c.addProperty("asf_id", String.valueOf(id));
        } else if (family.equals("manga")) {
            c.addProperty("manga_id", String.valueOf(id));
            c.add("latest_chapter", chapter(f, chapterCount(f)));
        } else if (family.equals("videos") || ext.equals("gif")) {
            c.addProperty("family_category_id", ext.equals("gif") ? "gif" : "video");
            if (ext.equals("gif")) {
                c.addProperty("gif_id", String.valueOf(id));
            }
        }
        return c;
    }

    JsonArray cards(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        list.forEach(f -> a.add(card(f)));
        return a;
    }

    /** A GalleryFile (file page). */
    JsonObject detail(JsonObject f) {
        JsonObject d = card(f);
        d.add("full_previews", GSON.toJsonTree(previews(f, "f")));
        d.addProperty("description", stringField(f, "desc", stringField(f, "name", "") + ": " + String.join(", ", tags(f))));
        d.addProperty("author", stringField(f, "author", "examplesite"));
        d.addProperty("timestamp", LocalDate.parse(stringField(f, "date", "2024-01-01")).atStartOfDay().toEpochSecond(ZoneOffset.UTC));
        d.addProperty("content", stringField(f, "text", d.get("description").getAsString()));
        List<JsonObject> related = sorted(files.stream().filter(o -> o != f && family(o).equals(family(f))
                && (intField(o, "folder") != 0 && intField(o, "folder") == intField(f, "folder") || tags(o).stream().anyMatch(tags(f)::contains)))
                .collect(Collectors.toList()), "popular");
        d.add("related_files", cards(page(related, 1, PAGE)));
        JsonArray collections = new JsonArray();
        collections().stream().filter(c -> collectionFiles(c).contains(f)).forEach(c -> collections.add(collection(c, false)));
        d.add("related_collections", collections);
        if (family(f).equals("manga")) {
            // Newest first, as the app reads them: the last volume and its last chapter lead.
            JsonArray volumes = new JsonArray(), vols = f.getAsJsonArray("vols");
            int number = chapterCount(f);
            for (int v = vols.size(); v > 0; v--) {
                JsonArray chapters = new JsonArray();
                for (int i = 0; i < vols.get(v - 1).getAsInt(); i++) {
                    chapters.add(chapter(f, number--));
                }
                volumes.add(obj("name", "Volume " + v, "chapters", chapters));
            }
            d.add("volumes", volumes);
        }
        return d;
    }

    /** A Collection, or with files a GalleryCollection (section item). */
    JsonObject collection(JsonObject c, boolean withFiles) {
        List<JsonObject> list = collectionFiles(c);
        JsonObject o = obj("id", intField(c, "id"), "name", stringField(c, "name", ""), "family", stringField(c, "family", ""),
                "link", GALLERY + "/cl/" + intField(c, "id") + "/" + slug(stringField(c, "name", "")) + "/1/", "total", list.size(),
                "thumbs", page(list, 1, 4).stream().map(f -> img("t", id(f))).collect(Collectors.toList()));
        if (withFiles) {
            o.addProperty("type", "collection");
            o.add("files", cards(list));
        }
        return o;
    }

    // ---- answers (E1 to E12) ----

    JsonObject links(boolean withLanding) {
        JsonObject links = new JsonObject();
        for (String section : sections()) {
            links.addProperty("sections." + section, GALLERY + "/s/" + section + "/");
            links.addProperty("topic_overview.section." + section, GALLERY + "/topic/?cat=list&sc=" + section);
            links.addProperty("search.section." + section, GALLERY + "/search/?sc=" + section);
        }
        links.addProperty("gallery.topic", GALLERY + "/topic/");
        for (String family : familySection.keySet()) {
            for (String sort : SORTS) {
                links.addProperty("gallery." + family + "." + sort, GALLERY + "/c/" + family + "/1/" + sort + "/");
            }
            links.addProperty("topic." + family, GALLERY + "/topic/?fm=" + family);
            links.addProperty("topic_overview.gallery." + family, GALLERY + "/topic/?cat=list&fm=" + family);
            links.addProperty("search." + family, GALLERY + "/search/?fm=" + family);
        }
        JsonObject urls = obj("login", GALLERY + "/login/", "premium", GALLERY + "/premium/", "video", GALLERY + "/premium/?video=1",
                "member", GALLERY + "/member/", "logout", GALLERY + "/member/logout/", "premium_status", GALLERY + "/member/premium/",
                "prefer_google_play", GALLERY + "/member/prefer_google_play/");
        return ok("family", familySection, "sections", sections(), "links", links, "urls", urls,
                "channel", "mobile9", "store", "mobile9", "source", "store", "landing", withLanding ? landing() : null);
    }

    private JsonObject landing() {
        JsonObject l = site.getAsJsonObject("landing");
        if (l == null) {
            return null;
        }
        int id = intField(l, "id");
        if (stringField(l, "type", "").equals("collection")) {
            JsonObject c = collections().stream().filter(o -> intField(o, "id") == id).findFirst().orElseThrow();
            JsonObject o = collection(c, false);
            return obj("type", "collection", "id", id, "name", o.get("name"), "family", o.get("family"), "link", o.get("link"));
        }
        JsonObject f = fileById(id);
        return obj("type", "file", "id", id, "name", stringField(f, "name", ""), "family", family(f), "link", fileUrl(f));
    }

    /** E2: per family of the section a whole-family folder, its folder group and its collections. */
    JsonObject section(String section, int pg) {
        List<JsonObject> items = new ArrayList<>();
        for (String family : sectionFamilies(section)) {
            items.add(obj("type", "folder", "id", 0, "name", label(family), "title", "Popular " + label(family),
                    "family", family, "sorting", 1, "links", links(family, 0),
                    "files", cards(page(sorted(select(List.of(family), 0, null), "popular"), 1, 6))));
            if (!folders(family).isEmpty()) {
                items.add(obj("type", "folder_group", "family", family,
                        "folders", folders(family).stream().map(f -> folder(family, f)).collect(Collectors.toList())));
            }
            collections().stream().filter(c -> stringField(c, "family", "").equals(family)).forEach(c -> items.add(collection(c, true)));
        }
        JsonArray hot = new JsonArray(); // "Today hot apps": the data's torvito ads, on page 1 of a section with apps
        if (pg == 1 && sectionFamilies(section).contains("apps") && site.has("hot_apps")) {
            site.getAsJsonArray("hot_apps").forEach(e -> {
                JsonObject c = card(e.getAsJsonObject());
                c.getAsJsonObject("links").addProperty("file", stringField(e.getAsJsonObject(), "link", ""));
                hot.add(c);
            });
        }
        return ok("items", page(items, pg, PAGE), "has_more", items.size() > pg * PAGE, "torvito_ads", hot);
    }

    /** E3, E4, E7: a family gallery in one sort, optionally of one folder (sc_&lt;id&gt;). */
    JsonObject gallery(String family, String sort, int folder, int pg) {
        List<JsonObject> list = sorted(select(List.of(family), folder, null), sort);
        JsonObject o = ok("files", cards(page(list, pg, PAGE)), "has_more", list.size() > pg * PAGE, "torvito_ads", new JsonArray());
        if (pg <= 1) {
            if (family.equals("manga")) {
                o.add("folders", GSON.toJsonTree(select(List.of(family), 0, null).stream().map(f -> obj("id", String.valueOf(id(f)),
                        "name", stringField(f, "name", ""), "link", fileUrl(f))).collect(Collectors.toList())));
            } else {
                JsonArray folders = GSON.toJsonTree(folders(family).stream().map(f -> folder(family, f)).collect(Collectors.toList())).getAsJsonArray();
                o.add("folders", folders);
                o.add("categories", folders);
            }
        }
        return o;
    }

    JsonObject collectionPage(int id, int pg) {
        JsonObject c = collections().stream().filter(o -> intField(o, "id") == id).findFirst().orElse(null);
        if (c == null) {
            return error("Collection not found");
        }
        List<JsonObject> list = collectionFiles(c);
        return ok("name", stringField(c, "name", ""), "files", cards(page(list, pg, PAGE)), "has_more", list.size() > pg * PAGE,
                "torvito_ads", new JsonArray());
    }

    /** Families a topic or search request covers: fm (family), sc (section), ty (folder), else all. */
    List<String> scope(Map<String, String> q) {
        if (q.containsKey("fm")) {
            return List.of(q.get("fm"));
        }
        if (q.containsKey("sc")) {
            return sectionFamilies(q.get("sc"));
        }
        return new ArrayList<>(familySection.keySet());
    }

    static int folderParam(Map<String, String> q) {
        try {
            return Integer.parseInt(q.getOrDefault("ty", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** E5 */
    JsonObject topicGallery(Map<String, String> q, int pg) {
        List<JsonObject> list = sorted(select(scope(q), folderParam(q), q.get("tp")), "popular");
        return ok("files", cards(page(list, pg, PAGE)), "has_more", list.size() > pg * PAGE, "torvito_ads", new JsonArray());
    }

    /** E10 */
    JsonObject topicOverview(Map<String, String> q) {
        String tag = q.getOrDefault("tp", "").toLowerCase();
        List<String> scope = scope(q);
        String scopeQuery = q.containsKey("fm") ? "?fm=" + q.get("fm") : q.containsKey("sc") ? "?sc=" + q.get("sc") : "";
        List<JsonObject> list = sorted(select(scope, folderParam(q), tag), "popular");
        String family = q.containsKey("fm") ? q.get("fm") : list.isEmpty() ? "" : family(list.get(0));
        JsonObject topic = obj("name", tag, "family", family, "link", GALLERY + "/topic/" + scopeQuery, "files", cards(page(list, 1, 8)));
        List<JsonObject> collections = collections().stream().filter(c -> collectionFiles(c).stream()
                .anyMatch(f -> tags(f).contains(tag) && scope.contains(family(f)))).map(c -> collection(c, true)).collect(Collectors.toList());
        List<JsonObject> suggestions = new ArrayList<>();
        for (String fam : scope) {
            for (JsonArray f : folders(fam)) {
                if (!tag.isEmpty() && f.get(1).getAsString().toLowerCase().contains(tag)) {
                    suggestions.add(obj("id", f.get(0).getAsInt(), "name", f.get(1).getAsString(), "family", fam,
                            "sorting", 1, "gallery", "category", "links", links(fam, f.get(0).getAsInt())));
                }
            }
            if (!tag.isEmpty() && fam.contains(tag)) {
                suggestions.add(obj("id", 0, "name", label(fam), "family", fam, "sorting", 1, "gallery", "family", "links", links(fam, 0)));
            }
        }
        for (JsonObject m : select(List.of("manga"), 0, tag)) {
            if (scope.contains("manga")) {
                CategoryLinks links = new CategoryLinks();
                links.popular = links.newest = links.featured = fileUrl(m);
                suggestions.add(obj("id", id(m), "name", stringField(m, "name", ""), "family", "manga", "manga_id", String.valueOf(id(m)),
                        "sorting", 2, "gallery", "family", "links", links));
            }
        }
        List<JsonObject> families = familySection.keySet().stream().filter(f -> !scope.contains(f) || scope.size() == familySection.size())
                .filter(f -> !select(List.of(f), 0, tag).isEmpty() && !tag.isEmpty())
                .map(f -> obj("name", tag, "family", f, "link", GALLERY + "/topic/?fm=" + f)).collect(Collectors.toList());
        return ok("topic", topic, "collections", collections, "suggestions", suggestions, "families", families);
    }

    /** E9: tags of the files in scope that contain q, most used first. */
    JsonObject search(Map<String, String> q) {
        String query = q.getOrDefault("q", "").toLowerCase();
        String scopeQuery = q.containsKey("fm") ? "?fm=" + q.get("fm") : q.containsKey("sc") ? "?sc=" + q.get("sc") : "";
        Map<String, Integer> counts = new TreeMap<>();
        select(scope(q), 0, null).forEach(f -> tags(f).stream().filter(t -> t.contains(query)).forEach(t -> counts.merge(t, 1, Integer::sum)));
        List<JsonObject> results = counts.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(19).map(e -> obj("type", "tag", "tag", e.getKey(), "link", GALLERY + "/topic/" + scopeQuery)).collect(Collectors.toList());
        return ok("results", results);
    }

    /** E8 */
    JsonObject fileResponse(JsonObject f) {
        return f == null ? error("File not found") : ok("file", detail(f), "torvito_ads", new JsonArray());
    }

    /** E11 */
    JsonObject chapterPages(int mangaId, int chapter) {
        JsonObject m = fileById(mangaId);
        if (m == null || !family(m).equals("manga") || chapter < 1 || chapter > chapterCount(m)) {
            return error("Chapter not found");
        }
        List<String> pages = new ArrayList<>();
        for (int p = 1; p <= intField(m, "pages"); p++) {
            pages.add(img("m", mangaId + "_" + chapter + "_" + p));
        }
        return ok("page_count", pages.size(), "pages", pages);
    }

    /** E12: an update when the data's version (or the one a test set) is newer than ver, forced, through the store or with the market app to migrate to, as set. */
    JsonObject notice(String app, String ver, String override, boolean force, boolean inStore, boolean migrate) {
        JsonObject a = site.getAsJsonObject("app");
        String version = override != null ? override : stringField(a, "version", "");
        boolean newer = stringField(a, "package", "").equals(app) && compare(version, ver) > 0;
        String apk = newer ? GALLERY + "/apk/" + app + "_" + version + ".apk" : "";
        return ok("app", app, "version", newer ? version : ver, "update", newer && inStore ? "market://details?id=" + app : apk,
                "upgrade", apk, "migrate", migrate ? GALLERY + "/apk/com.mobile9.market.ggs.apk" : null, "force_migrate", false,
                "force_upgrade", force, "in_store", inStore, "uninstall", new JsonArray());
    }

    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = (b == null ? "" : b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = num(i < x.length ? x[i] : "0") - num(i < y.length ? y[i] : "0");
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- download bytes (E14), made once per file and chapter ----

    byte[] download(JsonObject f, int chapter) {
        return downloads.computeIfAbsent(id(f) + "/" + chapter, k -> makeDownload(f, chapter));
    }

    private byte[] makeDownload(JsonObject f, int chapter) {
        String id = String.valueOf(id(f)), name = slug(stringField(f, "name", "file")), ext = stringField(f, "ext", "");
        int tone = 300 + id(f) % 500, count = Math.max(intField(f, "n"), family(f).equals("audiobooks") ? 2 : 3);
        Map<String, byte[]> entries = new LinkedHashMap<>();
        switch (family(f)) {
            case "wallpapers":
            case "messages":
            case "quotes":
                return Media.png(360, 640, Media.colour(id, 0));
            case "ringtones":
            case "notifications":
                return Media.wav(Math.max(1, intField(f, "dur")), tone);
            case "videos":
                return Media.mp4(stringField(f, "name", ""));
            case "status":
                return stringField(f, "text", "").getBytes(StandardCharsets.UTF_8);
            case "fonts":
                return ("Stand-in font file: " + stringField(f, "name", "")).getBytes(StandardCharsets.UTF_8);
            case "stickers":
            case "icons":
                for (int i = 1; i <= count; i++) {
                    entries.put(name + "_" + i + ".png", Media.png(96, 96, Media.colour(id, i)));
                }
                break;
            case "audiobooks":
                for (int i = 1; i <= count; i++) {
                    entries.put(String.format("%02d_%s.wav", i, name), Media.wav(Math.max(1, intField(f, "dur")), tone + 50 * i));
                }
                break;
            case "manga":
                for (int c = chapter == 0 ? 1 : chapter; c <= (chapter == 0 ? chapterCount(f) : chapter); c++) {
                    for (int p = 1; p <= intField(f, "pages"); p++) {
                        entries.put(String.format("%02d_%02d.png", c, p), Media.png(360, 540, Media.colour(id, p)));
                    }
                }
                break;
            default:
                entries.put(ext.equals("apk") ? "AndroidManifest.xml" : "theme.txt",
                        ("Stand-in " + ext + " of " + stringField(f, "name", "")).getBytes(StandardCharsets.UTF_8));
        }
        return Media.zip(entries);
    }
}
