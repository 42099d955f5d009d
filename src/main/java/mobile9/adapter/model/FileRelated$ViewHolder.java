/*
 * Holds the single name label of a related-section cell, looked up once by id.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.TextView;

import com.mobile9.cronus.R;

public class FileRelated$ViewHolder {

    public TextView name;

    public FileRelated$ViewHolder(View itemView) {
        name = (TextView) itemView.findViewById(R.id.name);
    }
}
