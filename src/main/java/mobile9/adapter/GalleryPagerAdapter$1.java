package mobile9.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import mobile9.adapter.model.PagerItem$Callback;
import mobile9.fragment.FilterFragment;

/**
 * Categories tab. It passes the cloned arguments to FilterFragment unchanged, with no sort_type
 * set.
 */
class GalleryPagerAdapter$1 implements PagerItem$Callback {
   final GalleryPagerAdapter adapter;

   GalleryPagerAdapter$1(GalleryPagerAdapter adapter) {
      this.adapter = adapter;
   }

   @Override
   public Fragment onGetFragment(Bundle arguments) {
      return FilterFragment.newInstance(arguments);
   }
}
