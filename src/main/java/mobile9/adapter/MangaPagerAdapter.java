/*
 * Serves manga pages through FragmentStatePagerAdapter, so fragments of off-screen pages may be
 * destroyed and later rebuilt from saved state. Callers fill the public items list with PagerItem
 * entries whose factories, such as ImagePage and NextChapterPage, build a MangaFragment from the
 * arguments they receive. getItem asks the entry at the pager's index for its fragment.
 */
package mobile9.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import mobile9.adapter.model.PagerItem;
import mobile9.adapter.model.PagerItem$Callback;
import mobile9.fragment.MangaFragment;

public class MangaPagerAdapter extends FragmentStatePagerAdapter {
   /**
    * getCount reads this list, so changes must be followed by notifyDataSetChanged on the pager.
    */
   public List<PagerItem> items = new ArrayList<>();

   public MangaPagerAdapter(FragmentManager fragmentManager) {
      super(fragmentManager);
   }

   @Override
   public final Fragment getItem(int index) {
      // No arguments are passed here; PagerItem.getFragment decides what its factory receives.
      return this.items.get(index).getFragment();
   }

   @Override
   public int getCount() {
      return this.items.size();
   }

   public static class ImagePage implements PagerItem$Callback {
      final MangaPagerAdapter adapter;

      public ImagePage(MangaPagerAdapter adapter) {
         this.adapter = adapter;
      }

      @Override
      public Fragment onGetFragment(Bundle arguments) {
         // The arguments reach MangaFragment unchanged.
         return MangaFragment.newInstance(arguments);
      }
   }

   /**
    * Same as ImagePage: the arguments reach MangaFragment unchanged.
    */
   public static class NextChapterPage implements PagerItem$Callback {
      final MangaPagerAdapter adapter;

      public NextChapterPage(MangaPagerAdapter adapter) {
         this.adapter = adapter;
      }

      @Override
      public Fragment onGetFragment(Bundle arguments) {
         return MangaFragment.newInstance(arguments);
      }
   }
}
