/*
 * Base of topics: name, family and link.
 */
package mobile9.backend.model;

public class Topic {
    public String name;
    public String family;
    public String link;
}
