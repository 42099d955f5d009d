/*
 * Lists share targets in a RecyclerView, one cell per SendItem, and reports the tapped target's
 * component with the MIME type chosen at construction. The click listener is attached once per
 * holder. A tap is resolved through the Integer position kept in the tap view's tag.
 * LabelComparator orders items by label without regard to case. NotifyRunnable wraps
 * notifyDataSetChanged in a Runnable.
 */
package mobile9.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mobile9.cronus.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import mobile9.adapter.holder.SendViewHolder;
import mobile9.adapter.model.SendItem;

public class SendAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    public Context context;
    public SendAdapter$Listener listener;
    public List<SendItem> items = new ArrayList<>();
    public String mimeType;

    /**
     * Type 1 selects images and type 2 selects videos. Any other type leaves mimeType null, and
     * null is then passed to the listener.
     */
    public SendAdapter(Context context, SendAdapter$Listener listener, int type) {
        this.context = context;
        this.listener = listener;
        if (1 == type) {
            mimeType = "image/*";
        } else if (2 == type) {
            mimeType = "video/*";
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
        View view = LayoutInflater.from(group.getContext()).inflate(R.layout.cell_send, group, false);
        SendViewHolder holder = new SendViewHolder(view);
        if (holder.sendHolder.tapView != null) {
            holder.sendHolder.tapView.setOnClickListener(this);
        }
        return holder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SendViewHolder h = (SendViewHolder) holder;
        SendItem item = items.get(position);
        item.bindViewHolder(h.sendHolder, position);
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            if (v.getId() == R.id.tap) {
                // The tap view's tag must hold the cell's position as an Integer.
                int position = (Integer) v.getTag();
                SendItem sendItem = items.get(position);
                ComponentName componentName = sendItem.getComponentName();
                listener.onComponentSelected(componentName, mimeType);
            }
        }
    }

    /**
     * Raw comparator that casts both arguments to SendItem, so it applies only to lists of
     * SendItem.
     */
    public static class LabelComparator implements Comparator {
        final SendAdapter adapter;

        public LabelComparator(SendAdapter sendAdapter) {
            this.adapter = sendAdapter;
        }

        @Override
        public int compare(Object a, Object b) {
            SendItem item = (SendItem) a;
            // Ignores case, so "apple" sorts before "Banana" even though 'B' precedes 'a' in plain
            // String order.
            return item.getLabel().compareToIgnoreCase(((SendItem) b).getLabel());
        }
    }

    private static class NotifyRunnable implements Runnable {
        final SendAdapter adapter;

        public NotifyRunnable(SendAdapter sendAdapter) {
            this.adapter = sendAdapter;
        }

        @Override
        public void run() {
            this.adapter.notifyDataSetChanged();
        }
    }
}
