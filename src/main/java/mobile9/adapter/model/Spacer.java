/*
 * Names the header spacer layout resource; it carries no state.
 */
package mobile9.adapter.model;

import com.mobile9.cronus.R;

public class Spacer {
	public static final int LAYOUT_ID = R.layout.header_spacer;
}
