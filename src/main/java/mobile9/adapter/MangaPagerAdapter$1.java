package mobile9.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import mobile9.adapter.model.PagerItem$Callback;
import mobile9.fragment.MangaFragment;

/**
 * Page callback that passes the given arguments straight to MangaFragment without adding any keys.
 */
public class MangaPagerAdapter$1 implements PagerItem$Callback {
   final MangaPagerAdapter adapter;

   public MangaPagerAdapter$1(MangaPagerAdapter adapter) {
      this.adapter = adapter;
   }

   @Override
   public Fragment onGetFragment(Bundle arguments) {
      return MangaFragment.newInstance(arguments);
   }
}
