package mobile9.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import mobile9.adapter.model.PagerItem;

/**
 * Pager whose pages come from items, which callers fill. getItem calls getFragment without a
 * bundle, unlike GalleryPagerAdapter.
 */
public class MangaPagerAdapter extends FragmentStatePagerAdapter {
   public List<PagerItem> items = new ArrayList<>();

   public MangaPagerAdapter(FragmentManager fragmentManager) {
      super(fragmentManager);
   }

   @Override
   public final Fragment getItem(int index) {
      return this.items.get(index).getFragment();
   }

   @Override
   public int getCount() {
      return this.items.size();
   }
}
