/*
 * Shows an icon read from a local file path in a grid cell and tags the tap area with the adapter
 * position.
 */
package mobile9.adapter.model;

import com.mobile9.cronus.R;

import java.io.File;

import mobile9.core.App;

public class IconItem {

    public static final int ITEMS_PER_ROW = 4;
    public static final int LAYOUT_ID = R.layout.cell_icon;

    private String mPath;

    public IconItem(String path) {
        mPath = path;
    }

    public void bindViewHolder(IconItem$ViewHolder viewHolder, int position) {
        if (viewHolder.tapView != null) {
            viewHolder.tapView.setTag(position);
        }

        if (viewHolder.icon != null) {
            // The path is loaded as a local File, not as a URL string.
            App.getImageLoader()
                    .load(new File(mPath))
                    .into(viewHolder.icon, null);
        }
    }

    /**
     * Returns the same path the item was created with.
     */
    public String getPath() {
        return mPath;
    }
}
