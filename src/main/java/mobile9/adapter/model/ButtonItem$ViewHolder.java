package mobile9.adapter.model;

import android.view.View;
import android.widget.TextView;

import com.mobile9.cronus.R;

/**
 * Either field may be null when the layout lacks the id. ButtonItem checks both.
 */
public class ButtonItem$ViewHolder {

    public View tapView;
    public TextView label;

    public ButtonItem$ViewHolder(View itemView) {
        tapView = itemView.findViewById(R.id.tap);
        label = (TextView) itemView.findViewById(R.id.label);
    }
}
