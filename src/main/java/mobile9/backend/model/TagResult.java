/*
 * Search result for a tag, with the tag's link.
 */
package mobile9.backend.model;

public class TagResult extends Result {
    public String tag;
    public String link;
}
