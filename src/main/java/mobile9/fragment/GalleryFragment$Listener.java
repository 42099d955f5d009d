/*
 * Callbacks GalleryFragment sends its host for opened files and chosen categories.
 */
package mobile9.fragment;

import mobile9.backend.model.Category;
import mobile9.backend.model.File;

public interface GalleryFragment$Listener {

    void onFileOpened(File file);

    void onCategorySelected(String family, Category category);
}
