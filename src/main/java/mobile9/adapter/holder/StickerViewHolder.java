/*
 * RecyclerView holder whose only state is a StickerItem$ViewHolder constructed over the row view
 * it is given.
 */
package mobile9.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import mobile9.adapter.model.StickerItem$ViewHolder;

public class StickerViewHolder extends RecyclerView.ViewHolder {

    public StickerItem$ViewHolder stickerHolder;

    public StickerViewHolder(View base) {
        super(base);
        stickerHolder = new StickerItem$ViewHolder(base);
    }
}
