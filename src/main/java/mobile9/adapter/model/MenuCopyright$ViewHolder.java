package mobile9.adapter.model;

import android.view.View;
import android.widget.TextView;

import com.mobile9.cronus.R;

/**
 * All fields are used without null checks in MenuCopyright.
 */
public class MenuCopyright$ViewHolder {

    public View tapView;
    public TextView version;
    public TextView copyright;

    public MenuCopyright$ViewHolder(View itemView) {
        tapView = itemView.findViewById(R.id.tap);
        version = (TextView) itemView.findViewById(R.id.version);
        copyright = (TextView) itemView.findViewById(R.id.copyright);
    }
}
