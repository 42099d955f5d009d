/*
 * Names the layout resource for a section spacer row; no state.
 */
package mobile9.adapter.model;

import com.mobile9.cronus.R;

public class SectionSpacer {
	public static final int LAYOUT_ID = R.layout.cell_section_spacer;
}
