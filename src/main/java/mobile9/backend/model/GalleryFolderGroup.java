/*
 * A section item grouping the filter folders of one family.
 */
package mobile9.backend.model;

public class GalleryFolderGroup implements Item {
    public String family;
    public Folder[] folders;
}
