/*
 * Holds the name label and the switch found in a settings row view, so a MenuSettings model can
 * fill them when it is bound.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.TextView;

import com.mobile9.cronus.R;

import mobile9.view.CustomSwitch;

public class MenuSettings$ViewHolder {
	
	public TextView name;
	public CustomSwitch switcher;
	
	public MenuSettings$ViewHolder(View view) {
		name = (TextView) view.findViewById(R.id.name);
		switcher = (CustomSwitch) view.findViewById(R.id.switcher);
	}
}
