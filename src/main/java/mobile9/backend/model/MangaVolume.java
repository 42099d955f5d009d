/*
 * A named manga volume with its chapters.
 */
package mobile9.backend.model;

public class MangaVolume {
    public String name;
    public MangaChapter[] chapters;
}
