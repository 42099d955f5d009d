/*
 * A section item for a folder: its files, sort links and sorting value.
 */
package mobile9.backend.model;

public class GalleryFolder implements Item {
    public int id;
    public String name;
    public String title;
    public String family;
    public int sorting;
    public CategoryLinks links;
    public File[] files;
}
