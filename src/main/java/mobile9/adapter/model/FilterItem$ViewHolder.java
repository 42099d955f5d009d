package mobile9.adapter.model;

import android.view.View;
import android.widget.TextView;

import com.mobile9.cronus.R;

/**
 * Either field may be null when the layout lacks the id. FilterItem checks both.
 */
public class FilterItem$ViewHolder {

    public View tapView;
    public TextView name;

    public FilterItem$ViewHolder(View itemView) {
        tapView = itemView.findViewById(R.id.tap);
        name = (TextView) itemView.findViewById(R.id.name);
    }
}
