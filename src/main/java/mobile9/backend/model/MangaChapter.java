/*
 * One chapter of a manga, with its id, name and link.
 */
package mobile9.backend.model;

public class MangaChapter {
    public String chapter_id;
    public String name;
    public MangaChapterLinks links;
}
