/*
 * A topic page: the topic's files, collections, family entries and suggestions.
 */
package mobile9.backend.model;

public class TopicResponse extends Response {
    public GalleryTopic topic;
    public GalleryCollection[] collections;
    public FamilyTopic[] families;
    public GallerySuggestion[] suggestions;
}
