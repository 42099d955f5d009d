/*
 * A file page that also lists the gallery's categories and folders.
 */
package mobile9.backend.model;

public class GalleryCategoryResponse extends MemberFavoritesResponse {
    public Category[] categories;
    public Folder[] folders;
}
