package mobile9.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import mobile9.adapter.model.PagerItem$Callback;
import mobile9.fragment.GalleryFragment;

/**
 * The only sorted tab for manga. It writes sort_type 1 into this page's own copy of the arguments.
 */
class GalleryPagerAdapter$2 implements PagerItem$Callback {
   final GalleryPagerAdapter adapter;

   GalleryPagerAdapter$2(GalleryPagerAdapter adapter) {
      this.adapter = adapter;
   }

   @Override
   public Fragment onGetFragment(Bundle arguments) {
      arguments.putInt("sort_type", 1);
      return GalleryFragment.newInstance(arguments);
   }
}
