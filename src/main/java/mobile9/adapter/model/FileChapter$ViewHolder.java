/*
 * Holds the tap target and title text of one chapter row, looked up by id from the row view;
 * either may be null.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.TextView;

import com.mobile9.cronus.R;

public class FileChapter$ViewHolder {
        public TextView title;
        public View tapView;

        public FileChapter$ViewHolder(View itemView) {
            tapView = itemView.findViewById(R.id.tap);
            title = (TextView) itemView.findViewById(R.id.title);
        }
    }
