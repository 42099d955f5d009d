/*
 * Wraps a gallery row view in four sub-holders, for the see-newest row, error row, file card and
 * button, all constructed over the same view on every creation. The card and button sub-holders
 * are the same types that TopicViewHolder uses.
 */
package mobile9.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import mobile9.adapter.model.ButtonItem$ViewHolder;
import mobile9.adapter.model.ErrorItem$ViewHolder;
import mobile9.adapter.model.FileCardItem$ViewHolder;
import mobile9.adapter.model.GallerySeeNewest$ViewHolder;

public class GalleryViewHolder extends RecyclerView.ViewHolder {

    public GallerySeeNewest$ViewHolder seeNewestHolder;
    public ErrorItem$ViewHolder errorHolder;
    public FileCardItem$ViewHolder cardHolder;
    public ButtonItem$ViewHolder buttonHolder;

    public GalleryViewHolder(View base) {
        super(base);
        seeNewestHolder = new GallerySeeNewest$ViewHolder(base);
        errorHolder = new ErrorItem$ViewHolder(base);
        cardHolder = new FileCardItem$ViewHolder(base);
        buttonHolder = new ButtonItem$ViewHolder(base);
    }
}
