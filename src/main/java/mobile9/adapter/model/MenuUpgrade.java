/*
 * Names the layout resource for the upgrade row; it holds no state.
 */
package mobile9.adapter.model;

import com.mobile9.cronus.R;

public class MenuUpgrade {
	public static final int LAYOUT_ID = R.layout.cell_menu_upgrade;
}
