/*
 * Holds a header cell's tap area, title label and "more" label, each looked up once by id. A
 * missing view stays null, and the header binder skips it.
 */
package mobile9.adapter.model;

import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.TextView;

import com.mobile9.cronus.R;

public class HeaderItem$ViewHolder {

    public View tapView;
    public TextView name;
    public AppCompatTextView more;

    public HeaderItem$ViewHolder(View itemView) {
        tapView = itemView.findViewById(R.id.tap);
        name = (TextView) itemView.findViewById(R.id.name);
        more = (AppCompatTextView) itemView.findViewById(R.id.more);
    }
}
