package mobile9.adapter.model;

import com.mobile9.cronus.R;

import java.io.File;

import mobile9.core.App;

/**
 * List cell for one installed app, built from its cached entry.
 */
public class AppItem {

    public static final int LAYOUT_ID = R.layout.cell_app;

    private AppItemCache mCache;

    public AppItem(AppItemCache cache) {
        mCache = cache;
    }

    /**
     * position is stored on tapView as an Integer tag; the selected row is marked as selected.
     */
    public void bindViewHolder(AppItem$ViewHolder viewHolder, int position, boolean selected) {
        if (viewHolder.tapView != null) {
            viewHolder.tapView.setTag(position);
            viewHolder.tapView.setSelected(selected);
        }

        if (viewHolder.name != null) {
            viewHolder.name.setText(mCache.appName);
        }

        if (viewHolder.icon != null) {
            // Without a saved icon the cell shows no image.
            if (mCache.appIcon != null) {
                App.getImageLoader().load(new File(mCache.appIcon)).into(viewHolder.icon);
            } else {
                viewHolder.icon.setImageDrawable(null);
            }
        }
    }

    public String getAppName() {
        return mCache.appName;
    }

    public String getPackageName() {
        return mCache.packageName;
    }
}
