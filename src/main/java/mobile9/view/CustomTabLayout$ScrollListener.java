package mobile9.view;

/**
 * Told the tab strip's horizontal scroll position each time it scrolls.
 */
public interface CustomTabLayout$ScrollListener {
    void onScroll(int scrollX);
}
