package mobile9.adapter.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile9.cronus.R;

/**
 * Any field may be null when the layout lacks the id. AppItem checks each one.
 */
public class AppItem$ViewHolder {

    public View tapView;
    public ImageView icon;
    public TextView name;

    public AppItem$ViewHolder(View itemView) {
        tapView = itemView.findViewById(R.id.tap);
        icon = (ImageView) itemView.findViewById(R.id.icon);
        name = (TextView) itemView.findViewById(R.id.name);
    }
}
