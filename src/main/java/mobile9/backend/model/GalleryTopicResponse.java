/*
 * A file page of a topic, with no fields beyond the page.
 */
package mobile9.backend.model;

public class GalleryTopicResponse extends MemberFavoritesResponse {
}
