package mobile9.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import mobile9.adapter.model.PagerItem$Callback;
import mobile9.fragment.MangaFragment;

/**
 * Same as MangaPagerAdapter$1: the arguments reach MangaFragment unchanged.
 */
public class MangaPagerAdapter$2 implements PagerItem$Callback {
   final MangaPagerAdapter adapter;

   public MangaPagerAdapter$2(MangaPagerAdapter adapter) {
      this.adapter = adapter;
   }

   @Override
   public Fragment onGetFragment(Bundle arguments) {
      return MangaFragment.newInstance(arguments);
   }
}
