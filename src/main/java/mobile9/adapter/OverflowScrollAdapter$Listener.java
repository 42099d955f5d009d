/*
 * Receives taps from OverflowScrollAdapter: a file card reports its File, the trailing more card
 * reports the collection, folder or topic it holds, and a button reports its family id and
 * category.
 */
package mobile9.adapter;

import mobile9.backend.model.Category;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.GalleryFolder;
import mobile9.backend.model.GalleryTopic;

/**
 * Callbacks from {@link mobile9.adapter.OverflowScrollAdapter}.
 */
public interface OverflowScrollAdapter$Listener {

    void onFileClicked(File file);

    void onCollectionClicked(GalleryCollection collection);

    void onFolderClicked(GalleryFolder folder);

    void onTopicClicked(GalleryTopic topic);

    void onButtonClicked(String glType, Category category);
}
