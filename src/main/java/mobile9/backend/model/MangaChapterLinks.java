/*
 * Holds the link to a manga chapter.
 */
package mobile9.backend.model;

public class MangaChapterLinks {
    public String chapter;
}
