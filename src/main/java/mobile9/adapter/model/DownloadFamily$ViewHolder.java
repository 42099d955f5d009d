package mobile9.adapter.model;

import android.view.View;
import android.widget.TextView;

import com.mobile9.cronus.R;

/**
 * The tap target is R.id.family, which DownloadAdapter tells apart from a download row's R.id.tap.
 * Any field may be null when the layout lacks the id.
 */
public class DownloadFamily$ViewHolder {

    public View tapView;
    public TextView name;
    public TextView total;

    public DownloadFamily$ViewHolder(View itemView) {
        tapView = itemView.findViewById(R.id.family);
        name = (TextView) itemView.findViewById(R.id.name);
        total = (TextView) itemView.findViewById(R.id.total);
    }
}
