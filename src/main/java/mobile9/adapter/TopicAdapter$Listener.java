/*
 * Receives TopicAdapter's row taps: a file card to open or play, or a topic, collection or
 * suggestion to open.
 */
package mobile9.adapter;

import mobile9.backend.model.File;
import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.GallerySuggestion;
import mobile9.backend.model.Topic;

public interface TopicAdapter$Listener {
    void onCollectionSelected(GalleryCollection galleryCollection);

    void onFilePlay(File file);

    void onFileSelected(File file);

    void onSuggestionSelected(GallerySuggestion gallerySuggestion);

    void onTopicSelected(Topic topic);
}
