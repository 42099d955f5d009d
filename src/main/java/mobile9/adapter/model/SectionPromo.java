/*
 * Names the layout resource for a promo section row; no state.
 */
package mobile9.adapter.model;

import com.mobile9.cronus.R;

public class SectionPromo {
	public static final int LAYOUT_ID = R.layout.cell_section_promo;
}
