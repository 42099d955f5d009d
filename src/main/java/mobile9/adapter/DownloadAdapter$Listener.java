package mobile9.adapter;

import mobile9.adapter.model.DownloadItem;
import mobile9.backend.model.GalleryFile;

/**
 * @ingroup Adapter
 * 
 * @brief Listener for downloaded item view click
 */
public interface DownloadAdapter$Listener {

	void onItemLongClicked(int position);

	/**
	 * Receives a family id from taps on family rows.
	 */
	void onPathSelected(String path);

	void onItemClicked(DownloadItem item);

	void onGalleryFileSelected(GalleryFile file);

	/**
	 * Count of selected DownloadItems, sent after each checkbox change.
	 */
	void onSelectionCountChanged(int selectedCount);
}
