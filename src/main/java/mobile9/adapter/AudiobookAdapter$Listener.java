package mobile9.adapter;

/**
 * @ingroup Adapter
 * 
 * @brief Listener for audiobook item view click
 */
public interface AudiobookAdapter$Listener {

	/**
	 * Receives the tapped audiobook's path after the active row is updated.
	 */
	void onAudiobookSelected(String path);

}
