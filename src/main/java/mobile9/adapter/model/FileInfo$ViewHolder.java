/*
 * Caches the child views of a file info cell, each looked up once by id in the given item view, so
 * the binder can set text and visibility on them without repeated lookups.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile9.cronus.R;

public class FileInfo$ViewHolder {

    public ImageView appIcon;
    public TextView noIcon;
    public View iconView;
    public TextView name;
    public TextView size;
    public TextView price;
    public TextView ext;

    /**
     * A view missing from the layout leaves its field null, and the file info binder uses these
     * fields without null checks.
     */
    public FileInfo$ViewHolder(View itemView) {
        appIcon = (ImageView) itemView.findViewById(R.id.app_icon);
        noIcon = (TextView) itemView.findViewById(R.id.no_icon);
        iconView = itemView.findViewById(R.id.icon_wrap);
        name = (TextView) itemView.findViewById(R.id.name);
        size = (TextView) itemView.findViewById(R.id.size);
        price = (TextView) itemView.findViewById(R.id.price);
        ext = (TextView) itemView.findViewById(R.id.ext);
    }
}
