/*
 * Holds a horizontal preview list item for RecyclerView. The item view itself is kept as the
 * container whose margins the binder sets, together with its image, found by id.
 */
package mobile9.adapter.model;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.mobile9.cronus.R;

public class HorizontalPreviewItem$ViewHolder extends RecyclerView.ViewHolder {

    public View container;
    public ImageView image;

    public HorizontalPreviewItem$ViewHolder(View itemView) {
        super(itemView);
        container = itemView;
        image = (ImageView) itemView.findViewById(R.id.image);
    }
}
