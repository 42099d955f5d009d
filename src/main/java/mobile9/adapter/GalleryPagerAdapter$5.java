package mobile9.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import mobile9.adapter.model.PagerItem$Callback;
import mobile9.fragment.GalleryFragment;

/**
 * Featured tab. It writes sort_type 3 into the cloned arguments, so the other pages keep their own
 * values.
 */
class GalleryPagerAdapter$5 implements PagerItem$Callback {
   final GalleryPagerAdapter adapter;

   GalleryPagerAdapter$5(GalleryPagerAdapter adapter) {
      this.adapter = adapter;
   }

   @Override
   public Fragment onGetFragment(Bundle arguments) {
      arguments.putInt("sort_type", 3);
      return GalleryFragment.newInstance(arguments);
   }
}
