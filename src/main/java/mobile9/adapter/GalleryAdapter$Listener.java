/*
 * Callbacks through which GalleryAdapter tells its host about taps on files, categories and
 * buttons, page loads, ringtone playback, retries and a loaded title.
 */
package mobile9.adapter;

import java.util.List;

import mobile9.backend.model.Category;
import mobile9.backend.model.File;

public interface GalleryAdapter$Listener {
   void onCategoriesSelected(List<Category> categories);

   void onCategorySelected(Category category);

   void onTitleLoaded(String title);

   void onFileSelected(File file);

   void onLoadMore();

   void onPlayFile(File file);

   void onRetry();

   void onSeeNewest();
}
