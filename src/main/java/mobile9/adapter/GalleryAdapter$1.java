package mobile9.adapter;

/**
 * Runnable that first notifies the adapter of the change. It then reports familyId only when both
 * familyId and the listener are non-null.
 */
public class GalleryAdapter$1 implements Runnable {
   final GalleryAdapter adapter;
   final String familyId;

   public GalleryAdapter$1(GalleryAdapter adapter, String familyId) {
      this.adapter = adapter;
      this.familyId = familyId;
   }

   @Override
   public void run() {
      this.adapter.notifyDataSetChanged();
      if(this.familyId != null && this.adapter.listener != null) {
         this.adapter.listener.onFamilyIdSelected(this.familyId);
      }

   }
}
