package mobile9.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import mobile9.adapter.model.PagerItem$Callback;
import mobile9.fragment.GalleryFragment;

/**
 * Popular tab. It writes sort_type 1 into the cloned arguments before creating the gallery page.
 */
class GalleryPagerAdapter$3 implements PagerItem$Callback {
   final GalleryPagerAdapter adapter;

   GalleryPagerAdapter$3(GalleryPagerAdapter adapter) {
      this.adapter = adapter;
   }

   @Override
   public Fragment onGetFragment(Bundle arguments) {
      arguments.putInt("sort_type", 1);
      return GalleryFragment.newInstance(arguments);
   }
}
