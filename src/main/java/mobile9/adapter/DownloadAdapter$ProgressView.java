package mobile9.adapter;

import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * @brief Holds the views that show the progress of a download
 */
	public class DownloadAdapter$ProgressView {

		/**
		 * The bar and text of one status-1 row, updated in place without rebinding.
		 */
		ProgressBar progressBar;
	    public TextView message;
	    
		public DownloadAdapter$ProgressView(ProgressBar progressBar, TextView message) {
			
			this.progressBar = progressBar;
			this.message = message;
		}
	
	}
