package mobile9.adapter.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile9.cronus.R;

/**
 * Any field may be null when the layout lacks the id. MenuItem checks each one.
 */
public class MenuItem$ViewHolder {

    public View tapView;
    public ImageView icon;
    public TextView label;

    public MenuItem$ViewHolder(View itemView) {
        tapView = itemView.findViewById(R.id.tap);
        icon = (ImageView) itemView.findViewById(R.id.icon);
        label = (TextView) itemView.findViewById(R.id.label);
    }
}
