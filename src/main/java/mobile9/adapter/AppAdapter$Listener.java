package mobile9.adapter;

import mobile9.adapter.model.AppItem;

/**
 * @ingroup Adapter
 * 
 * @brief Listener for device installed apps item view click
 */
public interface AppAdapter$Listener {

	/**
	 * Called after the tapped row becomes selected, before the list redraws.
	 */
	void onAppClicked(AppItem aitem);
	
	/**
	 * Called before filtering, after the selection is cleared.
	 */
	void onFilterStarted();

}
