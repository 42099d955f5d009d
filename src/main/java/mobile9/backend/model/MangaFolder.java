/*
 * A manga filter that also carries a direct link.
 */
package mobile9.backend.model;

public class MangaFolder extends Filter {
    public String link;
}
