package mobile9.adapter;

/**
 * Runnable whose only step is notifying the adapter of the change.
 */
public class IconAdapter$1 implements Runnable {
   final IconAdapter adapter;

   public IconAdapter$1(IconAdapter adapter) {
      this.adapter = adapter;
   }

   @Override
   public void run() {
      this.adapter.notifyDataSetChanged();
   }
}
