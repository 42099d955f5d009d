package mobile9.adapter.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile9.cronus.R;

/**
 * Any field may be null when the layout lacks the id. FileVolume checks each one.
 */
public class FileVolume$ViewHolder {

    public View tapView;
    public TextView title;
    public ImageView chevron;

    public FileVolume$ViewHolder(View itemView) {
        tapView = itemView.findViewById(R.id.tap);
        title = (TextView) itemView.findViewById(R.id.title);
        chevron = (ImageView) itemView.findViewById(R.id.chevron);
    }
}
