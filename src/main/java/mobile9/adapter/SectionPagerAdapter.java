/*
 * Supplies a view pager with its fragments and page titles from a list of PagerItem entries, one
 * page per entry. getItem and getPageTitle read that list by position. Out-of-range positions give
 * null and an empty title. clear empties the list and drops it, so getCount reports zero
 * afterwards. SectionPage is a PagerItem callback that writes a section id into the arguments
 * bundle and builds a SectionFragment from it.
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
import mobile9.fragment.SectionFragment;

public class SectionPagerAdapter extends FragmentStatePagerAdapter {

    public List<PagerItem> pages = new ArrayList<>();

    public SectionPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public final String getPageTitle(int position) {
        if (pages != null) {
            int count = pages.size();
            if (count > 0 && position < count) {
                PagerItem item = pages.get(position);
                return item.getTitle();
            }
        }
        return "";
    }

    public final void clear() {
        if (pages != null) {
            pages.clear();
            // pages stays null after this. Adding pages again needs a new list assigned first.
            pages = null;
        }
    }

    @Override
    public final Fragment getItem(int position) {
        if (pages != null) {
            int count = pages.size();
            if (count > 0 && position < count) {
                PagerItem item = pages.get(position);
                return item.getFragment();
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return pages != null ? pages.size() : 0;
    }

    public static class SectionPage implements PagerItem$Callback {
        final SectionPagerAdapter adapter;
        final String sectionId;

        public SectionPage(SectionPagerAdapter sectionPagerAdapter, String sectionId) {
            this.adapter = sectionPagerAdapter;
            this.sectionId = sectionId;
        }

        @Override
        public Fragment onGetFragment(Bundle args) {
            // args must be non-null and is changed in place. "section_id" is the key that
            // SectionAdapter's constructor reads.
            args.putString("section_id", this.sectionId);
            return SectionFragment.newInstance(args);
        }
    }
}
