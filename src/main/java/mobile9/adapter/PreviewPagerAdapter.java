/*
 * Feeds a FragmentStatePagerAdapter pager with one PreviewFragment for each entry in items. Each
 * PreviewItem is serialized to JSON with the app's Gson and passed to the fragment under the
 * "preview_item" bundle key.
 */
package mobile9.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import mobile9.adapter.model.PreviewItem;
import mobile9.core.App;
import mobile9.fragment.PreviewFragment;

public class PreviewPagerAdapter extends FragmentStatePagerAdapter {

    public List<PreviewItem> items = new ArrayList<>();

    public PreviewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public final Fragment getItem(int position) {
        PreviewItem item = items.get(position);
        Bundle bundle = new Bundle();
        // The fragment receives a JSON copy of the item rather than a reference, and the copy is
        // kept in its arguments bundle.
        String arg = App.getGson().toJson(item, PreviewItem.class);
        bundle.putString("preview_item", arg);
        return PreviewFragment.newInstance(bundle);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Compares strings ignoring case.
     */
    public static class IgnoreCaseComparator implements Comparator {

        final PreviewPagerAdapter adapter;

        public IgnoreCaseComparator(PreviewPagerAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            // Both arguments are cast to String, so non-String elements throw ClassCastException;
            // e.g. "abc" and "ABC" compare as 0.
            return ((String) lhs).compareToIgnoreCase((String) rhs);
        }
    }
}
