package mobile9.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import mobile9.adapter.model.PagerItem$Callback;
import mobile9.fragment.GalleryFragment;

/**
 * Newest tab for families other than manga. It writes sort_type 2 into this page's own argument
 * copy.
 */
class GalleryPagerAdapter$4 implements PagerItem$Callback {
   final GalleryPagerAdapter adapter;

   GalleryPagerAdapter$4(GalleryPagerAdapter adapter) {
      this.adapter = adapter;
   }

   @Override
   public Fragment onGetFragment(Bundle arguments) {
      arguments.putInt("sort_type", 2);
      return GalleryFragment.newInstance(arguments);
   }
}
