/*
 * Callbacks the host of a section list receives: a tab or sorted page to open, or a category,
 * collection, file or folder the user picked.
 */
package mobile9.fragment;

import mobile9.backend.model.Category;
import mobile9.backend.model.Collection;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryFolder;

public interface SectionFragment$Listener {
    void onPageSelected(String section, int tabIndex);

    void onCategorySelected(String section, Category value);

    void onCollectionSelected(Collection item);

    void onFileSelected(File item);

    void onFolderSelected(GalleryFolder item);
}
