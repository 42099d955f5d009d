/*
 * A search suggestion; gallery tells whether it opens a category, folder or family.
 */
package mobile9.backend.model;

public class GallerySuggestion {
    public int id;
    public String name;
    public String family;
    /**
     * "category", "folder" or "family".
     */
    public String gallery;
    public int sorting;
    public CategoryLinks links;
    public String manga_id;
}
