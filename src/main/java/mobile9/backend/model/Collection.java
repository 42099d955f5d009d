/*
 * Data holder for a collection card: identity, family, link, total and thumbnails.
 */
package mobile9.backend.model;

public class Collection {
    public int id;
    public String name;
    public String family;
    public String link;
    public int total;
    public String[] thumbs;
}
