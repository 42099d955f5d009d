/*
 * Only names the layout of a gallery loading cell; it holds no data.
 */
package mobile9.adapter.model;

import com.mobile9.cronus.R;

public class LoadingItem {

    public static final int LAYOUT_ID = R.layout.cell_gallery_loading;

}
