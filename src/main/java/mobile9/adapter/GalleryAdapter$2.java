package mobile9.adapter;

import mobile9.common.Premium$Callback;

/**
 * Loads the next page only when the browsing-limit check reports ok; authorized is ignored.
 */
class GalleryAdapter$2 implements Premium$Callback {
   final GalleryAdapter adapter;

   GalleryAdapter$2(GalleryAdapter adapter) {
      this.adapter = adapter;
   }

   @Override
   public final void onResult(boolean authorized, boolean ok) {
      if(ok && this.adapter.listener != null) {
         this.adapter.listener.onLoadMore();
      }

   }
}
