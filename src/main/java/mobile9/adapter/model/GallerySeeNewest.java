/*
 * Only names the layout of a "see newest" gallery cell; it holds no data.
 */
package mobile9.adapter.model;

import com.mobile9.cronus.R;

public class GallerySeeNewest {

    public static final int LAYOUT_ID = R.layout.cell_gallery_see_newest;
}
