/*
 * RecyclerView holder that wraps its row view in a single FilterItem$ViewHolder, created over that
 * same view when the holder is built.
 */
package mobile9.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import mobile9.adapter.model.FilterItem$ViewHolder;

public class FilterViewHolder extends RecyclerView.ViewHolder {

    public FilterItem$ViewHolder filterHolder;

    public FilterViewHolder(View base) {
        super(base);
        filterHolder = new FilterItem$ViewHolder(base);
    }
}
