package mobile9.adapter.model;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

import com.mobile9.cronus.R;

import mobile9.util.ResourcesUtil;

/**
 * One send target: an app's activity with its label and icon. The entry built without arguments
 * has no component and reads "more", leaving the choice to the system.
 */
public class SendItem {

    public static final int LAYOUT_ID = R.layout.cell_send;

    private ComponentName mComponentName;
    private String mLabel;
    private Drawable mIcon;

    public SendItem() {
    }

    public SendItem(ComponentName componentName, String label, Drawable icon) {
        mComponentName = componentName;
        mLabel = label;
        mIcon = icon;
    }

    /**
     * position is stored on tapView as an Integer tag.
     */
    public void bindViewHolder(SendItem$ViewHolder holder, int position) {
        if (holder.tapView != null) {
            holder.tapView.setTag(position);
        }

        if (holder.icon != null) {
            holder.icon.setImageDrawable(mIcon);
        }

        if (holder.label != null) {
            holder.label.setText(mComponentName != null ? mLabel : ResourcesUtil.getString(R.string.more));
        }
    }

    public ComponentName getComponentName() {
        return mComponentName;
    }

    public String getLabel() {
        return mLabel;
    }
}
