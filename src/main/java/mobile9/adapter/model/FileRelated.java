/*
 * Puts a stored name on a related-section cell's label, and sets nothing when the layout lacks
 * that label.
 */
package mobile9.adapter.model;

import com.mobile9.cronus.R;

public class FileRelated {

    public static final int LAYOUT_ID = R.layout.cell_file_related;

    private String mName;

    public FileRelated(String name) {
        mName = name;
    }

    public void bindViewHolder(FileRelated$ViewHolder viewHolder) {
        if (viewHolder.name != null) {
            viewHolder.name.setText(mName);
        }
    }
}
