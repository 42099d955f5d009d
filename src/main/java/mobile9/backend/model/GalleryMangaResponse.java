/*
 * A file page that also lists the manga folders of a gallery.
 */
package mobile9.backend.model;

public class GalleryMangaResponse extends MemberFavoritesResponse {
    public MangaFolder[] folders;
}
