/*
 * Base of category, folder and manga folder filters, with per-sort links.
 */
package mobile9.backend.model;

public class Filter {
    public String id;
    public String name;
    public CategoryLinks links;
}
