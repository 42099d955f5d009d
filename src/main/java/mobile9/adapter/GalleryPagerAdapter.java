/*
 * Builds the tab pages of a gallery screen. setupTabs fills items with a title and a page factory
 * per tab, notifies the pager and recreates the TabLayout tabs in the same order, so tab index
 * equals page index. The pager then calls getItem, which gives each factory its own copy of the
 * screen arguments, so the sort_type a page writes never reaches the others. instantiateItem
 * records each fragment the pager returns by position, letting getFragment hand back the live one.
 * getCount is zero until setupTabs has run.
 */
package mobile9.adapter;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.mobile9.cronus.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobile9.adapter.model.PagerItem;
import mobile9.adapter.model.PagerItem$Callback;
import mobile9.fragment.FilterFragment;
import mobile9.fragment.GalleryFragment;
import mobile9.util.ResourcesUtil;
import mobile9.util.Utils;

public class GalleryPagerAdapter extends FragmentPagerAdapter {
   /**
    * Never null after construction; pages receive clones, never this Bundle itself.
    */
   private Bundle arguments;
   private String familyId;
   public List<PagerItem> items = new ArrayList<>();
   /**
    * False only when filter_type is exactly "folders".
    */
   private boolean showCategoriesTab;
   /**
    * Keyed by position; entries here are only added or replaced.
    */
   private SparseArray<Fragment> fragments = new SparseArray<>();

   public GalleryPagerAdapter(FragmentManager fragmentManager, Bundle arguments) {
      super(fragmentManager);
      this.arguments = arguments;
      if(this.arguments == null) {
         this.arguments = new Bundle();
      }

      this.familyId = this.arguments.getString("family_id");
      String filterType = this.arguments.getString("filter_type");
      boolean showCategories;
      // Example: filter_type "folders" hides the categories tab, while null or any other value
      // shows it.
      if(filterType == null || !filterType.equals("folders")) {
         showCategories = true;
      } else {
         showCategories = false;
      }

      this.showCategoriesTab = showCategories;
   }

   @Override
   public final Fragment getItem(int index) {
      // Cloned so the sort_type put by the page's factory stays out of the shared arguments.
      Bundle bundle = (Bundle)this.arguments.clone();
      return this.items.get(index).getFragment(bundle);
   }

   @Override
   public Object instantiateItem(ViewGroup container, int position) {
      // super returns the fragment the FragmentManager already holds for this position when there
      // is one, so the cached fragment may not come from getItem.
      Fragment fragment = (Fragment)super.instantiateItem(container, position);
      this.fragments.put(position, fragment);
      return fragment;
   }

   /**
    * The page's fragment as the pager holds it. Before the pager has made it, getItem builds one.
    */
   public final Fragment getFragment(int position) {
      Fragment fragment = this.fragments.get(position);
      return fragment != null ? fragment : getItem(position);
   }

   public final void setupTabs(TabLayout tabs) {
      // Rebuilt from scratch on each call, so calling again does not duplicate pages or tabs.
      this.items.clear();
      if(this.showCategoriesTab) {
         this.items.add(new PagerItem(ResourcesUtil.getString(R.string.categories), new CategoriesPage(this)));
      }

      // Example: family "manga" gets Categories and Newest, or only Newest with filter_type
      // "folders"; any other family gets Popular, Newest and Featured after the optional
      // Categories tab.
      if(this.familyId != null && this.familyId.equals("manga")) {
         this.items.add(new PagerItem(ResourcesUtil.getString(R.string.sort_newest), new MangaNewestPage(this)));
      } else {
         this.items.add(new PagerItem(ResourcesUtil.getString(R.string.sort_popular), new PopularPage(this)));
         this.items.add(new PagerItem(ResourcesUtil.getString(R.string.sort_newest), new NewestPage(this)));
         this.items.add(new PagerItem(ResourcesUtil.getString(R.string.sort_featured), new FeaturedPage(this)));
      }

      this.notifyDataSetChanged();
      tabs.removeAllTabs();
      // The dimension is converted to dp so it can be compared with the thresholds below.
      int screenWidth = Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.screen_width));
      boolean scrollable;
      if(tabs.getTabMode() == TabLayout.MODE_SCROLLABLE) {
         scrollable = true;
      } else {
         scrollable = false;
      }

      Iterator<PagerItem> iterator = this.items.iterator();

      while(true) {
         while(iterator.hasNext()) {
            PagerItem item = iterator.next();
            String title = item.getTitle();
            // Widen scrollable tab titles depending on the screen width
            if(scrollable) {
               // Example: a 360 dp screen pads each side with seven spaces. Below 320 dp, or when
               // the tabs are not scrollable, titles stay unpadded.
               if(screenWidth >= 384) {
                  title = String.format("        %s        ", title);
               } else if(screenWidth >= 360) {
                  title = String.format("       %s       ", title);
               } else if(screenWidth >= 320) {
                  title = String.format("    %s    ", title);
               }
            }

            // false adds each tab unselected.
            tabs.addTab(tabs.newTab().setText(title), false);
         }

         return;
      }
   }

   @Override
   public int getCount() {
      return this.items.size();
   }

   /**
    * The categories tab gets a FilterFragment built from the arguments as given, with no sort_type
    * added.
    */
   private static class CategoriesPage implements PagerItem$Callback {
      final GalleryPagerAdapter adapter;

      CategoriesPage(GalleryPagerAdapter adapter) {
         this.adapter = adapter;
      }

      @Override
      public Fragment onGetFragment(Bundle arguments) {
         return FilterFragment.newInstance(arguments);
      }
   }

   private static class MangaNewestPage implements PagerItem$Callback {
      final GalleryPagerAdapter adapter;

      MangaNewestPage(GalleryPagerAdapter adapter) {
         this.adapter = adapter;
      }

      @Override
      public Fragment onGetFragment(Bundle arguments) {
         arguments.putInt("sort_type", 1);
         return GalleryFragment.newInstance(arguments);
      }
   }

   private static class PopularPage implements PagerItem$Callback {
      final GalleryPagerAdapter adapter;

      PopularPage(GalleryPagerAdapter adapter) {
         this.adapter = adapter;
      }

      @Override
      public Fragment onGetFragment(Bundle arguments) {
         // Every gallery page factory writes its sort_type into the cloned arguments just before
         // creating the fragment.
         arguments.putInt("sort_type", 1);
         return GalleryFragment.newInstance(arguments);
      }
   }

   private static class NewestPage implements PagerItem$Callback {
      final GalleryPagerAdapter adapter;

      NewestPage(GalleryPagerAdapter adapter) {
         this.adapter = adapter;
      }

      @Override
      public Fragment onGetFragment(Bundle arguments) {
         arguments.putInt("sort_type", 2);
         return GalleryFragment.newInstance(arguments);
      }
   }

   private static class FeaturedPage implements PagerItem$Callback {
      final GalleryPagerAdapter adapter;

      FeaturedPage(GalleryPagerAdapter adapter) {
         this.adapter = adapter;
      }

      @Override
      public Fragment onGetFragment(Bundle arguments) {
         arguments.putInt("sort_type", 3);
         return GalleryFragment.newInstance(arguments);
      }
   }
}
