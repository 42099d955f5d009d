/*
 * Shows the stickers of one File in a RecyclerView, mixing StickerItem cells and Spacer cells in a
 * single items list. getItemViewType gives type 1 to stickers and 2 to spacers. onCreateViewHolder
 * inflates the matching layout and attaches this adapter to the sticker's tap view. A tap finds
 * the sticker through the Integer position in the view tag and reports its path with the id and
 * family id of the File given at construction.
 */
package mobile9.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mobile9.cronus.R;

import java.util.ArrayList;
import java.util.List;

import mobile9.adapter.holder.StickerViewHolder;
import mobile9.adapter.model.Spacer;
import mobile9.adapter.model.StickerItem;
import mobile9.backend.model.File;

public class StickerAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    public List<Object> items = new ArrayList<>();

    public StickerAdapter$Listener listener;

    /**
     * The one file whose ids accompany every sticker selection.
     */
    private File file;

    public StickerAdapter(File file, StickerAdapter$Listener listener) {
        this.file = file;
        this.listener = listener;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
        // Only types 1 and 2 map to a layout. Any other type leaves layoutId at 0.
        int layoutId = 0;
        if (viewType == 1) {
            layoutId = R.layout.cell_sticker;
        } else if (viewType == 2) {
            layoutId = R.layout.item_spacer;
        }
        View view = LayoutInflater.from(group.getContext()).inflate(layoutId, group, false);
        final StickerViewHolder holder = new StickerViewHolder(view);
        if (holder.stickerHolder.tapView != null) {
            holder.stickerHolder.tapView.setOnClickListener(this);
        }
        return holder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        StickerViewHolder h = (StickerViewHolder) holder;
        Object item = items.get(position);
        int viewType = getItemViewType(position);
        // Spacers have nothing to bind.
        if (viewType == 1) {
            StickerItem it = (StickerItem) item;
            it.bindViewHolder(h.stickerHolder, position);
        }
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof StickerItem) {
            return 1;
        }
        if (item instanceof Spacer) {
            return 2;
        }
        return super.getItemViewType(position);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            if (v.getId() == R.id.tap) {
                // Only sticker cells carry a tap view, so this position is expected to hold a
                // StickerItem.
                int position = (Integer) v.getTag();
                StickerItem sticker = (StickerItem) items.get(position);
                // The path varies per sticker, while the file ids are the same for every tap.
                listener.onStickerSelected(sticker.getPath(), file.getFileId(), file.getFamilyId());
            }
        }
    }

    private static class NotifyRunnable implements Runnable {
        final StickerAdapter adapter;

        public NotifyRunnable(StickerAdapter stickerAdapter) {
            this.adapter = stickerAdapter;
        }

        @Override
        public void run() {
            this.adapter.notifyDataSetChanged();
        }
    }
}
