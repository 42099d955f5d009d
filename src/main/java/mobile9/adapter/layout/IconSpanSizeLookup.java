/*
 * Assigns IconAdapter rows their grid spans by checking the type of the item at each position in
 * the adapter's items list: IconItem rows take one span and every other row takes 4.
 */
package mobile9.adapter.layout;

import android.support.v7.widget.GridLayoutManager;

import mobile9.adapter.IconAdapter;
import mobile9.adapter.model.IconItem;

public class IconSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    private IconAdapter iconAdapter;

    public IconSpanSizeLookup(IconAdapter iconAdapter) {
        this.iconAdapter = iconAdapter;
    }

    @Override
    public final int getSpanSize(int position) {
        return iconAdapter.items.get(position) instanceof IconItem ? 1 : 4;
    }
}
