/*
 * Gives StickerAdapter rows their grid spans by checking the type of the adapter's item at each
 * position: a StickerItem takes one span and every other row takes 3.
 */
package mobile9.adapter.layout;

import android.support.v7.widget.GridLayoutManager;

import mobile9.adapter.StickerAdapter;
import mobile9.adapter.model.StickerItem;

public class StickerSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    private StickerAdapter stickerAdapter;

    public StickerSpanSizeLookup(StickerAdapter stickerAdapter) {
        this.stickerAdapter = stickerAdapter;
    }

    @Override
    public final int getSpanSize(int position) {
        return stickerAdapter.items.get(position) instanceof StickerItem ? 1 : 3;
    }
}
