/*
 * Lists the filters of one family as tappable rows followed by a spacer, and reports the tapped
 * Filter to FilterAdapter$Listener. The family comes from the bundle's family_id. setFilters
 * builds a new list: manga keeps id 0 and sorts by numeric id, while other families drop id 0. The
 * new list is swapped in on the main thread. Row positions are bound into view tags and read back
 * in onClick.
 */
package mobile9.adapter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mobile9.cronus.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import mobile9.adapter.holder.FilterViewHolder;
import mobile9.adapter.model.FilterItem;
import mobile9.adapter.model.Spacer;
import mobile9.backend.model.Filter;

public class FilterAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    public FilterAdapter$Listener listener;
    public List<Object> items;
    private String familyId;

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Type 1 is a filter row and type 2 is the spacer; any other type gets layout 0.
        int cellFilterItem;
        if (i == 1) {
            cellFilterItem = R.layout.cell_filter_item;
        } else {
            cellFilterItem = i == 2 ? R.layout.item_spacer : 0;
        }
        FilterViewHolder holder = new FilterViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(cellFilterItem, viewGroup, false));
        // Only filter rows have a tap view, so only they report clicks.
        if (holder.filterHolder.tapView != null) {
            holder.filterHolder.tapView.setOnClickListener(this);
        }
        return holder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        FilterViewHolder filterViewHolder = (FilterViewHolder) viewHolder;
        Object obj = this.items.get(i);
        // Spacer rows need no binding. The position passed to a filter row is the tag that onClick
        // reads.
        if (getItemViewType(i) == 1) {
            ((FilterItem) obj).bindViewHolder(filterViewHolder.filterHolder, i);
        }
    }

    public FilterAdapter(FilterAdapter$Listener listener, Bundle bundle) {
        this.items = new ArrayList<>();
        this.listener = listener;
        // Read once here; setFilters decides filtering and sorting from it.
        this.familyId = bundle.getString("family_id");
    }

    /**
     * Builds the new items on the calling thread; they replace all items and are notified on the
     * main thread.
     */
    public final void setFilters(Filter[] filterArr) {
        int i = 0;
        // A fresh list, so the list on screen stays unchanged until the swap on the main thread.
        final List<Object> items = new ArrayList<>();
        while (true) {
            if (i >= filterArr.length) {
                break;
            }
            Filter filter = filterArr[i];
            // Filter id 0 is only listed for manga
            if (this.familyId.equals("manga") || Integer.valueOf(filter.id).intValue() != 0) {
                items.add(new FilterItem(filter));
            }
            i++;
        }
        if (this.familyId.equals("manga")) {
            // Ids compare as numbers, so "9" sorts before "10".
            Collections.sort(items, new Comparator<Object>() {
                @Override
                public int compare(Object obj, Object obj2) {
                    return (!(obj instanceof FilterItem) || !(obj2 instanceof FilterItem)) ? 0 : Integer.valueOf(((FilterItem) obj).getFilter().id).compareTo(Integer.valueOf(((FilterItem) obj2).getFilter().id));
                }
            });
        }
        // The spacer is added after sorting, so it always stays last.
        items.add(new Spacer());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FilterAdapter.this.items = items;
                FilterAdapter.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final int getItemViewType(int i) {
        Object obj = this.items.get(i);
        return obj instanceof FilterItem ? 1 : obj instanceof Spacer ? 2 : super.getItemViewType(i);
    }

    @Override
    public void onClick(View view) {
        if (this.listener != null && view.getId() == R.id.tap) {
            // The tag is the position from bind time. The row there is a FilterItem, since only
            // filter rows register this listener.
            this.listener.onFilterClick(((FilterItem) this.items.get(((Integer) view.getTag()).intValue())).getFilter());
        }
    }
}
