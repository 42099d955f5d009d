package mobile9.adapter;

/**
 * Runnable whose only step is the call through the adapter's a field.
 */
public class IconAdapter$1 implements Runnable {
   final IconAdapter adapter;

   public IconAdapter$1(IconAdapter adapter) {
      this.adapter = adapter;
   }

   @Override
   public void run() {
      this.adapter.a.a();
   }
}
