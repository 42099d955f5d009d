/*
 * Shows one preview image per path in a single-layout horizontal list. The constructor builds
 * every HorizontalPreviewItem up front, in path order, so an item's index matches its path's
 * index. Binding is left to each item along with its position, and every image's clicks come back
 * to onClick, which reads the image's Integer tag and forwards it to the listener as the index.
 */
package mobile9.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mobile9.cronus.R;

import java.util.ArrayList;
import java.util.List;

import mobile9.adapter.model.HorizontalPreviewItem;
import mobile9.adapter.model.HorizontalPreviewItem$ViewHolder;

public class HorizontalPreviewAdapter extends RecyclerView.Adapter implements View.OnClickListener {
   private HorizontalPreviewAdapter$Listener listener;
   private List<Object> items = new ArrayList<>();

   public HorizontalPreviewAdapter(Context context, String[] paths, HorizontalPreviewAdapter$Listener listener) {
      int count = paths.length;

      // Items keep the order of paths, so an index reported to the listener maps back to the same
      // path.
      for(int index = 0; index < count; ++index) {
         String path = paths[index];
         this.items.add(new HorizontalPreviewItem(context, path));
      }

      this.listener = listener;
   }

   @Override
   public final int getItemCount() {
      return this.items.size();
   }

   @Override
   public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
      // Every row uses the same layout, so itemType is not consulted.
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_horizontal_preview, parent, false);
      HorizontalPreviewItem$ViewHolder holder = new HorizontalPreviewItem$ViewHolder(view);
      holder.image.setOnClickListener(this);
      return holder;
   }

   @Override
   public final void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
      HorizontalPreviewItem$ViewHolder holder = (HorizontalPreviewItem$ViewHolder)vh;
      ((HorizontalPreviewItem)this.items.get(position)).bindViewHolder(holder, position);
   }

   @Override
   public void onClick(View view) {
      if(this.listener != null) {
         // The tag must be an Integer, or the cast fails.
         int index = ((Integer)view.getTag()).intValue();
         this.listener.onPreviewClicked(index);
      }

   }
}
