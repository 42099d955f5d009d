/*
 * Lists icons and spacers for selection. getItemViewType maps IconItem to 1 and Spacer to 2,
 * onCreateViewHolder inflates the matching layout and attaches this adapter to the tap view when
 * the layout has one, and onBindViewHolder lets each IconItem bind itself while spacers stay
 * unbound. A tap reads the view's Integer tag as an index into items and reports that icon's path
 * to the listener. items is public and filled by callers, and NotifyRunnable refreshes the list on
 * demand.
 */
package mobile9.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mobile9.cronus.R;

import java.util.ArrayList;
import java.util.List;

import mobile9.adapter.holder.IconViewHolder;
import mobile9.adapter.model.IconItem;
import mobile9.adapter.model.Spacer;

public class IconAdapter extends RecyclerView.Adapter implements View.OnClickListener {
   /**
    * Mixed IconItem and Spacer rows; positions here are the indices stored in the tap views' tags.
    */
   public List<Object> items = new ArrayList<>();
   public IconAdapter$Listener listener;

   public IconAdapter(IconAdapter$Listener listener) {
      this.listener = listener;
   }

   @Override
   public final int getItemCount() {
      return this.items.size();
   }

   @Override
   public final int getItemViewType(int index) {
      Object object = this.items.get(index);
      if(object instanceof IconItem) {
         return 1;
      } else if(object instanceof Spacer) {
         return 2;
      }

      // Any other object gets RecyclerView's default type, 0.
      return super.getItemViewType(index);
   }

   @Override
   public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
      int layout = 0;
      if(itemType == 1) {
         layout = R.layout.cell_icon;
      } else if(itemType == 2) {
         layout = R.layout.item_spacer;
      }

      View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
      IconViewHolder holder = new IconViewHolder(view);
      // Only layouts with a tap view get the click listener; the null check covers those without
      // one.
      if(holder.iconHolder.tapView != null) {
         holder.iconHolder.tapView.setOnClickListener(this);
      }

      return holder;
   }

   @Override
   public final void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
      IconViewHolder holder = (IconViewHolder)vh;
      int type = this.getItemViewType(position);
      Object object = this.items.get(position);
      // Spacers fail this test and are left unbound.
      if(type == 1) {
         ((IconItem)object).bindViewHolder(holder.iconHolder, position);
      }

   }

   @Override
   public void onClick(View view) {
      // Only views with id tap are handled, and the item at the tagged index is cast to IconItem.
      if(this.listener != null && view.getId() == R.id.tap) {
         Object object = this.items.get(((Integer)view.getTag()).intValue());
         this.listener.onPathSelected(((IconItem)object).getPath());
      }

   }

   /**
    * Runnable whose only step is notifying the adapter of the change.
    */
   private static class NotifyRunnable implements Runnable {
      final IconAdapter adapter;

      public NotifyRunnable(IconAdapter adapter) {
         this.adapter = adapter;
      }

      @Override
      public void run() {
         this.adapter.notifyDataSetChanged();
      }
   }
}
