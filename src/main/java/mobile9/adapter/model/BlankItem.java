/*
 * Holds only the layout resource used for blank cells and has no state.
 */
package mobile9.adapter.model;

import com.mobile9.cronus.R;

public class BlankItem {
    public static final int LAYOUT_ID = R.layout.cell_blank;
}
