/*
 * Callbacks a host activity implements to receive navigation from TopicFragment: a topic with the
 * current tag and section as context, a collection, a file, a gallery suggestion, or a manga
 * folder built from a manga suggestion.
 */
package mobile9.fragment;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import mobile9.backend.model.File;
import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.GallerySuggestion;
import mobile9.backend.model.MangaFolder;
import mobile9.backend.model.Topic;

public interface TopicFragment$Listener {
    void onTopicSelected(@NonNull Topic topic, @Nullable String tag, @Nullable String sectionId);
    void onCollectionSelected(@NonNull GalleryCollection collection);
    void onFileSelected(@NonNull File file);
    void onSuggestionSelected(@NonNull GallerySuggestion suggestion);
    void onMangaFolderSelected(@NonNull MangaFolder folder);
}
