/*
 * RecyclerView holder that wraps its row view in one IconItem$ViewHolder constructed over that
 * same view.
 */
package mobile9.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import mobile9.adapter.model.IconItem$ViewHolder;

public class IconViewHolder extends RecyclerView.ViewHolder {

    public IconItem$ViewHolder iconHolder;

    public IconViewHolder(View base) {
        super(base);
        iconHolder = new IconItem$ViewHolder(base);
    }
}
