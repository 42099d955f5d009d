package mobile9.adapter.model;

import com.mobile9.cronus.R;

import mobile9.util.ResourcesUtil;

/**
 * One navigation row of the menu drawer ("home", "downloads"). The label is the string named by
 * the id and the icon the drawable named "ic_menu_" plus the id (none when it is missing).
 */
public class MenuItem {

    public static final int LAYOUT_ID = R.layout.cell_menu_item;

    private String mId;
    private boolean mEnabled = true;
    private boolean mSelected;

    /**
     * selected marks the row of the page on screen (MenuAdapter passes true for home at the start).
     */
    public MenuItem(String id, boolean selected) {
        mId = id;
        mSelected = selected;
    }

    /**
     * position is stored on tapView as an Integer tag; the selected row is marked as selected.
     */
    public void bindViewHolder(MenuItem$ViewHolder holder, int position) {
        if (holder.tapView != null) {
            holder.tapView.setTag(position);
            holder.tapView.setSelected(mSelected);
        }

        if (holder.label != null) {
            holder.label.setText(ResourcesUtil.getStringByName(mId));
            holder.label.setEnabled(mEnabled);
        }

        if (holder.icon != null) {
            holder.icon.setImageResource(ResourcesUtil.getDrawableId("ic_menu_" + mId));
        }
    }

    public String getId() {
        return mId;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }
}
