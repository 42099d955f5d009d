/*
 * Parsed file page that extends the file card. Its getters return "" or false instead of null, so
 * callers can compare and test the values directly. It also decides how the page shows the file:
 * the first preview image, whether there are several previews, whether the file plays as video,
 * whether it is a ringtone, and whether it is a paid app.
 */
package mobile9.backend.model;

import java.text.DateFormat;
import java.util.Date;

/**
 * The file page: a file with its previews, details, related items and manga volumes.
 */
public class GalleryFile extends File {
    public String content;
    public String author;
    public String description;
    /**
     * Seconds.
     */
    public int timestamp;
    public String[] previews;
    public String[] full_previews;
    public Collection[] related_collections;
    public File[] related_files;
    public MangaVolume[] volumes;

    public String getAuthor() {
        return author != null ? author : "";
    }

    public String getDescription() {
        return description != null ? description : "";
    }

    public String getTimestamp() {
        // Seconds times 1000L gives a long of milliseconds, so it cannot overflow an int;
        // 1500000000 becomes 1500000000000.
        return timestamp > 0 ? DateFormat.getDateInstance().format(new Date(timestamp * 1000L)) : "";
    }

    public String getPreviewImg() {
        // Falls back to the card's thumb when there are no previews.
        return previews != null && previews.length > 0 ? previews[0] : thumb;
    }

    public boolean isMultiplePreview() {
        return previews != null && previews.length > 1;
    }

    public boolean hasRelatedFiles() {
        return related_files != null && related_files.length > 0;
    }

    public boolean hasVolumes() {
        return volumes != null && volumes.length > 0;
    }

    public boolean isPaidApp() {
        // An app priced "" or "free" is not paid; an app priced "1.99" is.
        return isApp() && price != null && !price.isEmpty() && !price.equals("free");
    }

    /**
     * Videos play in the video player; the others open the preview pager.
     */
    public boolean isPlayable() {
        // Both getters return "" for null, so equals never throws here.
        return getFamilyId().equals("videos") || getFamilyCategoryId().equals("video");
    }

    public boolean isRingtones() {
        return getFamilyId().equals("ringtones") || getFamilyId().equals("notifications");
    }
}
