/*
 * Holds the tap area and the icon image of an icon grid cell, each looked up once by id.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.ImageView;

import com.mobile9.cronus.R;

public class IconItem$ViewHolder {
    public View tapView;
    public ImageView icon;

    public IconItem$ViewHolder(View itemView) {
        tapView = itemView.findViewById(R.id.tap);
        icon = (ImageView) itemView.findViewById(R.id.icon);
    }
}
