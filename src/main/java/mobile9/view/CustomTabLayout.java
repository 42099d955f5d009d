/*
 * Passes the tab strip's new horizontal scroll offset to an optional listener after TabLayout's
 * own scroll handling.
 */
package mobile9.view;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;

/**
 * A TabLayout that reports its horizontal scrolling to one listener.
 */
public class CustomTabLayout extends TabLayout {

    /**
     * One listener at most; setting another replaces it, and null turns reporting off.
     */
    private CustomTabLayout$ScrollListener scrollListener;

    public CustomTabLayout(Context context) {
        super(context);
    }

    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollListener(CustomTabLayout$ScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            // Only the new x offset is passed on; the vertical and old values are dropped.
            scrollListener.onScroll(l);
        }
    }
}
