package mobile9.adapter.model;

import com.mobile9.cronus.R;

import mobile9.backend.model.Filter;

/**
 * Row for one filter (a category or a manga folder) of a gallery.
 */
public class FilterItem {

    public static final int LAYOUT_ID = R.layout.cell_filter_item;

    private Filter mFilter;

    public FilterItem(Filter filter) {
        mFilter = filter;
    }

    /**
     * position is stored on tapView as an Integer tag.
     */
    public void bindViewHolder(FilterItem$ViewHolder holder, int position) {
        if (holder.tapView != null) {
            holder.tapView.setTag(position);
        }

        if (holder.name != null) {
            holder.name.setText(mFilter.name);
        }
    }

    public Filter getFilter() {
        return mFilter;
    }
}
