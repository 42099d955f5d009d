/*
 * Tells a GridLayoutManager how many spans each FileAdapter row takes. File cards supply their own
 * section span size, and every other row, including a position where getItem gives null, takes 6.
 */
package mobile9.adapter.layout;

import android.support.v7.widget.GridLayoutManager;

import mobile9.adapter.FileAdapter;
import mobile9.adapter.model.FileCardItem;

public class FileSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    private FileAdapter fileAdapter;

    public FileSpanSizeLookup(FileAdapter fileAdapter) {
        this.fileAdapter = fileAdapter;
    }

    @Override
    public final int getSpanSize(int position) {
        Object item = fileAdapter.getItem(position);
        return item != null && item instanceof FileCardItem ? ((FileCardItem) item).getSectionSpanSize() : 6;
    }
}
