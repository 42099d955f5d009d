package mobile9.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import mobile9.adapter.model.PagerItem$Callback;
import mobile9.fragment.SectionFragment;

/**
 * Builds a SectionFragment for one section id.
 */
public class SectionPagerAdapter$1 implements PagerItem$Callback {
    final SectionPagerAdapter adapter;
    final String sectionId;

    public SectionPagerAdapter$1(SectionPagerAdapter sectionPagerAdapter, String str) {
        this.adapter = sectionPagerAdapter;
        this.sectionId = str;
    }

    @Override
    public Fragment onGetFragment(Bundle args) {
        // This writes into the caller's Bundle, under the same key SectionAdapter reads its
        // section id from.
        args.putString("section_id", this.sectionId);
        return SectionFragment.newInstance(args);
    }
}
