/*
 * Looks up the upgrade button and its progress bar in an upgrade row view, so callers reach both
 * without repeated lookups.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.mobile9.cronus.R;

public class MenuUpgrade$ViewHolder {
	
	public Button upgrade;
	public ProgressBar progress;
	
	public MenuUpgrade$ViewHolder(View view){
		upgrade = (Button) view.findViewById(R.id.upgrade);
		progress = (ProgressBar) view.findViewById(R.id.progress);
	}
}
