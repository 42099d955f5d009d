/*
 * Sizes SectionAdapter rows in a grid by asking each item for its span. File cards give their
 * section span size and buttons give their own span size. Any other item, or a null one, takes
 * SPAN_1_PER_ROW.
 */
package mobile9.adapter.layout;

import android.support.v7.widget.GridLayoutManager;

import mobile9.adapter.SectionAdapter;
import mobile9.adapter.model.ButtonItem;
import mobile9.adapter.model.FileCardItem;

public class SectionSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    private SectionAdapter sectionAdapter;

    public SectionSpanSizeLookup(SectionAdapter sectionAdapter) {
        this.sectionAdapter = sectionAdapter;
    }

    @Override
    public final int getSpanSize(int position) {
        // A null item skips both type checks below and gets the default span.
        Object item = sectionAdapter.getItem(position);
        if (item != null) {
            if (item instanceof FileCardItem) {
                return ((FileCardItem) item).getSectionSpanSize();
            }
            if (item instanceof ButtonItem) {
                return ((ButtonItem) item).getSpanSize();
            }
        }
        return FileCardItem.SPAN_1_PER_ROW;
    }
}
