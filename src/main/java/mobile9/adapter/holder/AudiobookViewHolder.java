/*
 * RecyclerView holder that wraps its row view in a single AudiobookItem$ViewHolder, built over
 * that same view when the holder is created.
 */
package mobile9.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import mobile9.adapter.model.AudiobookItem$ViewHolder;

public class AudiobookViewHolder extends RecyclerView.ViewHolder {

    public AudiobookItem$ViewHolder audiobookHolder;

    public AudiobookViewHolder(View base) {
        super(base);
        audiobookHolder = new AudiobookItem$ViewHolder(base);
    }
}
