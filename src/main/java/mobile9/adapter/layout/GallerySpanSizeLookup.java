/*
 * Gives a GridLayoutManager the span count for each GalleryAdapter row by reading the adapter's
 * items list directly. File cards use the span for the family passed in at construction, or their
 * own gallery span when no family was given. Button and blank rows take SPAN_2_PER_ROW, and
 * anything else takes SPAN_1_PER_ROW.
 */
package mobile9.adapter.layout;

import android.support.v7.widget.GridLayoutManager;

import mobile9.adapter.GalleryAdapter;
import mobile9.adapter.model.BlankItem;
import mobile9.adapter.model.ButtonItem;
import mobile9.adapter.model.FileCardItem;

public class GallerySpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    private GalleryAdapter galleryAdapter;
    /**
     * When this is null, each file card decides its own gallery span size.
     */
    private String family;

    public GallerySpanSizeLookup(GalleryAdapter galleryAdapter, String family) {
        this.galleryAdapter = galleryAdapter;
        this.family = family;
    }

    @Override
    public final int getSpanSize(int position) {
        GalleryAdapter adapter = this.galleryAdapter;
        int size = adapter.items.size();
        Object item;
        // An empty list or an out-of-range position leaves item null, so the lookup falls through
        // to SPAN_1_PER_ROW instead of calling get.
        if (size > 0 && position < size) {
            item = adapter.items.get(position);
        } else {
            item = null;
        }
        if (item != null) {
            if (item instanceof FileCardItem) {
                String family = this.family;
                return family == null ? ((FileCardItem) item).getGallerySpanSize() : FileCardItem.getGallerySpanSize(family);
            }
            if (item instanceof ButtonItem || item instanceof BlankItem) {
                return FileCardItem.SPAN_2_PER_ROW;
            }
        }
        return FileCardItem.SPAN_1_PER_ROW;
    }
}
