/*
 * Only names the layout of a menu separator; it holds no data.
 */
package mobile9.adapter.model;

import com.mobile9.cronus.R;

public class MenuSeparator {

    public static final int LAYOUT_ID = R.layout.cell_menu_separator;
}
