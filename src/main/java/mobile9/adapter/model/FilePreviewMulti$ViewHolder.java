/*
 * Holds the horizontal preview list of a multi-preview cell, found once by id.
 */
package mobile9.adapter.model;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mobile9.cronus.R;

public class FilePreviewMulti$ViewHolder {

    public RecyclerView previewList;

    public FilePreviewMulti$ViewHolder(View itemView) {
        previewList = (RecyclerView) itemView.findViewById(R.id.scroll_preview);
    }
}
