/*
 * Looks up the install button in an update row view so the adapter can wire it.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.Button;

import com.mobile9.cronus.R;

public class MenuUpdate$ViewHolder {
	
	public Button install;
	
	public MenuUpdate$ViewHolder(View view){
		install = (Button) view.findViewById(R.id.install);
	}
}
