package mobile9.backend.model;

import mobile9.util.Utils;

/**
 * A file card. The getters never return null: the views call equals and isEmpty on them.
 */
public class File {
    public int id;
    public String app_id;
    public String asf_id;
    public String gif_id;
    public String lbf_id;
    public String manga_id;
    public String family;
    public String family_category_id;
    public String ext;
    public String folder;
    /**
     * "paid" and "private" files are hidden, "premium" ones show the badge and "torvito" marks an
     * ad.
     */
    public String kind;
    public String name;
    public String price;
    public String thumb;
    /**
     * For display, e.g. "1.2 MB".
     */
    public String size;
    /**
     * Seconds.
     */
    public int duration;
    public boolean ff;
    public MangaChapter latest_chapter;
    public FileLinks links;
    /**
     * Client only: the family of the card row this file is shown in (set by TopicBackend).
     */
    public String cardFamily;

    /**
     * Manga are keyed by manga id and apkrepo files by asf id, the others by id.
     */
    public String getFileId() {
        if (manga_id != null && !manga_id.isEmpty() && (isManga() || id == 0)) {
            return manga_id;
        }
        if (isApkrepo()) {
            return asf_id;
        }
        return String.valueOf(id);
    }

    public String getFamilyId() {
        return family != null ? family : "";
    }

    public String getFamilyCategoryId() {
        return family_category_id != null ? family_category_id : "";
    }

    public String getDuration() {
        return duration > 0 ? Utils.formatDuration(duration) : "";
    }

    public String getSize() {
        return size != null ? size : "";
    }

    public boolean isApk() {
        return "apk".equals(ext);
    }

    public boolean isApkrepo() {
        return asf_id != null && !asf_id.isEmpty();
    }

    public boolean isApp() {
        return app_id != null && !app_id.isEmpty();
    }

    public boolean isAppInstalled() {
        return isApp() && Utils.isPackageInstalled(app_id);
    }

    public boolean isManga() {
        return "manga".equals(family);
    }

    public boolean isTorvito() {
        return "torvito".equals(kind);
    }
}
