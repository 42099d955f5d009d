/*
 * A page of section items, with a more-pages flag and ad files.
 */
package mobile9.backend.model;

public class SectionResponse extends Response {
    public Item[] items;
    public boolean has_more;
    public File[] torvito_ads;
}
