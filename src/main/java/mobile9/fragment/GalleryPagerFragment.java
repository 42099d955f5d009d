/*
 * Hosts a pager of gallery pages, one per sort order plus an optional leading "all" page, and
 * wires it into the activity's shared toolbar and tab strip. onCreate reads the filter, family and
 * sort arguments. onResume sets the toolbar text and tab mode, and on first fill picks the start
 * page from the sort argument or the last remembered sort. Selecting a page, through
 * onPageSelected or the manual call in onResume, remembers the sort, stops playback on the page
 * left and reports the new page via trackPage. A one-shot global-layout listener reselects the
 * current tab once the tab strip has been laid out.
 */
package mobile9.fragment;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.mobile9.cronus.R;

import java.util.LinkedHashMap;

import mobile9.activity.MainActivity;
import mobile9.adapter.GalleryPagerAdapter;
import mobile9.backend.model.Filter;
import mobile9.common.AudioPlayer;
import mobile9.common.Sort;
import mobile9.core.Analytics;
import mobile9.core.App;
import mobile9.util.ResourcesUtil;
import mobile9.util.Utils;

public class GalleryPagerFragment extends SearchableFragment implements
        ViewPager.OnPageChangeListener, ViewTreeObserver.OnGlobalLayoutListener {

    ViewPager pager;
    /**
     * True unless filter_type is "folders", and a missing type also counts as true; when set, page
     * 0 is the "all" page and every sort index is shifted by one.
     */
    boolean hasAllTab;

    private GalleryPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private SharedPreferences preferences;

    /**
     * Position last passed to trackPage, and -1 until the first page is tracked. onPageSelected
     * uses -1 to skip stopping playback, and onGlobalLayout maps it to tab 0.
     */
    private int currentPosition = -1;

    // Arguments
    private Filter filter;
    private String filterName;
    private String filterType;
    private String galleryFamilyId;
    private int sortType;
    private boolean hasTopicInfo;
    private Filter parentFilter;

    public static GalleryPagerFragment newInstance(Bundle arguments) {
        GalleryPagerFragment instance = new GalleryPagerFragment();
        instance.setArguments(arguments);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            // A 1-based sort index into the tabs; 0 means none was passed, so onResume falls back
            // to the remembered sort.
            sortType = args.getInt("sort_type", 0);
            String type = args.getString("filter_type");
            hasAllTab = type == null || !type.equals("folders");
            galleryFamilyId = args.getString("family_id");
            hasTopicInfo = args.containsKey("topic_info");

            // Filter
            String filterInfo = args.getString("filter_info");
            if (filterInfo != null) {
                filter = App.getGson().fromJson(filterInfo, Filter.class);
            }
            filterType = args.getString("filter_type");

            // Parent filter
            String parentFilterInfo = args.getString("parent_filter_info");
            if (parentFilterInfo != null) {
                parentFilter = App.getGson().fromJson(parentFilterInfo, Filter.class);
            }
            filterName = args.getString("filter_name");
        }

        // Copies the family into the field inherited from SearchableFragment.
        familyId = galleryFamilyId;

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_gallery_pager, container, false);

        pager = (ViewPager) v.findViewById(R.id.pager);

        // The adapter receives the same arguments this fragment got; onResume runs its tab setup
        // only while this adapter reports no pages.
        pagerAdapter = new GalleryPagerAdapter(getChildFragmentManager(), getArguments());
        pager.setAdapter(pagerAdapter);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Added on each resume and removed in onPause, so page changes while paused neither store
        // the sort nor report to analytics.
        pager.addOnPageChangeListener(this);

        MainActivity activity = (MainActivity) getActivity();

        // Toolbar
        Toolbar toolbar = activity.toolbar;

        String subtitle = ResourcesUtil.getStringByName("family_" + galleryFamilyId);
        String title = null;

        // Example: a folder "Naruto" with parent category "Anime", in a family whose looked-up
        // string is "Wallpapers", shows "Naruto Anime Wallpapers", or only "Naruto Anime" for the
        // status family. With no parent, filter_name replaces the family string. Category pages
        // keep the family string except for status, other filter types show the filter name alone,
        // and with no filter the family string is the whole title.
        if (filter != null) {
            title = filter.name;

            if (filterType.equals("folders")) {
                if (parentFilter != null) {
                    if (galleryFamilyId.equals("status")) {
                        subtitle = parentFilter.name;
                    } else {
                        subtitle = String.format("%s %s", parentFilter.name, subtitle);
                    }
                } else if (filterName != null) {
                    subtitle = filterName;
                }
            } else if (!filterType.equals("categories") || galleryFamilyId.equals("status")) {
                subtitle = null;
            }
        } else {
            title = subtitle;
            subtitle = null;
        }

        toolbar.setTitle(title + (subtitle != null ? " " + subtitle : ""));
        toolbar.setVisibility(View.VISIBLE);

        // Tab layout
        tabLayout = activity.tabLayout;

        // Tabs are scrollable and centred only with an "all" tab, no topic info, a non-tablet
        // screen and a family other than manga; otherwise they are fixed and fill the width.
        if (hasAllTab && !hasTopicInfo && !Utils.isTablet() && !galleryFamilyId.equals("manga")) {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        } else {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        }

        tabLayout.getLayoutParams().height = Utils.dpToPx(40);
        tabLayout.setVisibility(View.VISIBLE);

        activity.appBarLayout.setVisibility(View.VISIBLE);

        // Tabs
        if (pagerAdapter.getCount() == 0) {
            // Reached only while the adapter has no pages, so later resumes skip both tab setup
            // and the start-page choice.
            tabLayout.setupWithViewPager(pager);
            pagerAdapter.setupTabs(tabLayout);

            // Example: sort_type 3 with an "all" tab gives 3 - 1 + 1 = page 3, while no sort_type
            // and a remembered sort of 0 gives page 1. Clearing sortType makes any later run of
            // this block use the remembered sort.
            int position = sortType != 0 ?
                    sortType - 1 : preferences.getInt("sticky_gallery_sorting", 0);

            sortType = 0;
            position += hasAllTab ? 1 : 0;

            // ViewPager does not call onPageSelected when the target is already current (e.g.
            // remembered sort 0 with no "all" tab lands on page 0), so the flag is read before the
            // move.
            boolean triggersOnPageSelected = position == pager.getCurrentItem();
            pager.setCurrentItem(position, false);

            // On page was not called because it is selected already
            // so do it manually
            if (triggersOnPageSelected) {
                trackPage(position);
            }

            // Select the current tab once the tab layout has been laid out
            ViewTreeObserver observer = tabLayout.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.dispatchOnGlobalLayout();
                // Registered after the forced dispatch, so this listener runs on a later layout
                // pass, when the tabs have sizes.
                observer.addOnGlobalLayoutListener(this);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        pager.removeOnPageChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Null when onCreateView never ran.
        if (pagerAdapter != null) {
            pagerAdapter.items.clear();
        }
    }

    /**
     * Marks position as current, then reports the page's fragment class with the family, the
     * category or folder ids from the filter, and the sort name for gallery pages.
     */
    private void trackPage(int position) {
        currentPosition = position;

        Fragment fragment = pagerAdapter.getFragment(position);

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("family_id", galleryFamilyId);

        // Filter info
        if (filter != null && filterType != null) {
            if (filterType.equals("categories")) {
                params.put("category_id", filter.id);
            } else if (filterType.equals("folders")) {
                params.put("folder_id", filter.id);
                // A folder's parent filter supplies its category id.
                if (parentFilter != null) {
                    params.put("category_id", parentFilter.id);
                }
            }
        }

        if (fragment instanceof GalleryFragment) {
            GalleryFragment galleryFragment = (GalleryFragment) fragment;
            // For the audio families, the selected page's adapter is handed to AudioPlayer.
            if (galleryFragment.galleryFamilyId != null &&
                    (galleryFragment.galleryFamilyId.equals("ringtones") ||
                            galleryFragment.galleryFamilyId.equals("notifications"))) {
                AudioPlayer.setAdapter(galleryFragment.adapter);
            }

            String sortName = "";
            Bundle args = galleryFragment.getArguments();
            if (args != null) {
                // A page with no sort_type maps -1 through Sort.getName, and a page with no
                // arguments reports an empty sort name.
                int sort = args.getInt("sort_type", -1);
                sortName = Sort.getName(sort);
            }

            params.put("sort_type", sortName);
        }

        Analytics.trackScreen(fragment.getClass().getSimpleName(), params);
    }

    /*==============================================================================================
    * OnPageChangeListener
    *============================================================================================*/

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageSelected(int position) {
        // Remember the position
        int sortPosition = position - (hasAllTab ? 1 : 0);
        // The "all" page gives -1 here and is not stored, so the remembered sort survives visits
        // to it.
        if (sortPosition >= 0) preferences.edit().putInt("sticky_gallery_sorting", sortPosition).apply();

        // Keeps the tab strip in step when the page changes by swipe or by setCurrentItem.
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if (tab != null) tab.select();

        // Read before trackPage overwrites currentPosition; playback is stopped only when the page
        // being left is a gallery page.
        int oldPos = currentPosition;
        if (currentPosition != -1 && pagerAdapter.getFragment(oldPos) instanceof GalleryFragment) {
            GalleryFragment.stopPlayback();
        }

        trackPage(position);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    /*==============================================================================================
    * OnGlobalLayoutListener
    *============================================================================================*/

    @Override
    @SuppressWarnings("deprecation")
    public void onGlobalLayout() {
        ViewTreeObserver observer = tabLayout.getViewTreeObserver();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Removed on its first call so the tab is reselected once per registration; below API
            // 16 the older method name is used.
            observer.removeOnGlobalLayoutListener(this);
        } else {
            observer.removeGlobalOnLayoutListener(this);
        }

        // If no page has been tracked yet, tab 0 is selected.
        int pos = currentPosition == -1 ? 0 : currentPosition;

        TabLayout.Tab tab = tabLayout.getTabAt(pos);
        if (tab != null) tab.select();
    }
}
