/*
 * Callbacks through which the section list reports user actions outward: retrying after an error,
 * loading the next page, opening a family, category, collection, file or folder, and playing an
 * audio file.
 */
package mobile9.adapter;

import mobile9.backend.model.Category;
import mobile9.backend.model.Collection;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryFolder;

public interface SectionAdapter$Listener {
        void onRetry();

        void onFamilySelected(String familyId, int sorting);

        void onCategorySelected(String familyId, Category category);

        void onCollectionSelected(Collection collection);

        void onFileSelected(File file);

        void onFolderSelected(GalleryFolder folder);

        void onLoadMore();

        void onPlayFile(File file);
    }
