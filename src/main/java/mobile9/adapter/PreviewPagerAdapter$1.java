package mobile9.adapter;

import java.util.Comparator;

/**
 * Compares strings ignoring case.
 */
public class PreviewPagerAdapter$1 implements Comparator {

    final PreviewPagerAdapter adapter;

    public PreviewPagerAdapter$1(PreviewPagerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return ((String) lhs).compareToIgnoreCase((String) rhs);
    }
}
