/*
 * A page of collection files that also carries a name.
 */
package mobile9.backend.model;

public class GalleryCollectionsResponse extends MemberFavoritesResponse {
    public String name;
}
