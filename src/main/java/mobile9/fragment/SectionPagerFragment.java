/*
 * Hosts the root screen that shows one swipeable page per links-backend section, each with an
 * icon-and-title tab in the activity's shared tab strip. onResume borrows the activity's toolbar,
 * tabs and drawer. When the adapter is empty, it either builds the tabs at once from links that
 * are already loaded, or fetches them on the background worker. onTaskResult then leads to
 * populateTabs, or to the error view with its retry button. The chosen section is kept in the
 * "sticky_section" preference, restored on populate and rewritten on each page change. After the
 * first layout, a one-time tooltip may appear and stays until a tap or a long enough tab scroll
 * dismisses it.
 */
package mobile9.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile9.cronus.R;

import java.util.LinkedHashMap;

import mobile9.activity.MainActivity;
import mobile9.adapter.SectionPagerAdapter;
import mobile9.adapter.model.PagerItem;
import mobile9.backend.LinksBackend;
import mobile9.backend.model.LinksResponse;
import mobile9.common.Ad;
import mobile9.core.Analytics;
import mobile9.core.BackgroundWorker;
import mobile9.core.BackgroundWorker$Callbacks;
import mobile9.core.Result;
import mobile9.util.ResourcesUtil;
import mobile9.util.Utils;
import mobile9.view.CustomTabLayout;
import mobile9.view.CustomTabLayout$ScrollListener;

public class SectionPagerFragment extends SearchableFragment implements
        ViewPager.OnPageChangeListener, DrawerLayout.DrawerListener, View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener,
        BackgroundWorker$Callbacks, RootFragment.Listener, CustomTabLayout$ScrollListener {

    /**
     * Read by onTaskResult: a fetch that finishes while paused is dropped, and onResume
     * fills the tabs later because the adapter is still empty.
     */
    public boolean isResumed;
    /**
     * Checked and cleared in onResume, where true throws the current pages away through
     * resetAdapter so the empty-adapter check that follows refills them.
     */
    public boolean reloadPending;
    /**
     * Replaced, not just cleared, by resetAdapter; populateTabs fills its pages list from the
     * backend sections.
     */
    private SectionPagerAdapter adapter;
    /**
     * Created in onActivityCreated, so loadItems can't run before that; onDestroy cancels the
     * pending fetch by its action name.
     */
    private BackgroundWorker worker;
    private SharedPreferences prefs;
    private DrawerLayout drawerLayout;
    /**
     * Belongs to the activity and is fetched again in each onResume, so this fragment reconfigures
     * a shared strip rather than owning one.
     */
    private CustomTabLayout tabLayout;
    private ViewPager pager;
    private View loadingView;
    private ProgressBar loadingIndicator;
    private View errorView;
    private TextView errorLabel;
    private Button retryButton;
    /**
     * Stays -1 until the first selectSection; onPageSelected skips recoloring an old tab while it is -1.
     */
    private int currentTab = -1;
    /**
     * Horizontal scroll position in pixels at which onScroll dismisses the tooltip, set by
     * showTooltip to 80% of the tab overflow: a 1500 px tab container in a 1000 px strip gives
     * (1500 - 1000) * 0.8 = 400.
     */
    private int scrollThreshold;
    /**
     * The activity's tooltip while it is showing; onPause only hides it, while dismissTooltip also
     * clears it to null.
     */
    private View tooltipView;

    public static SectionPagerFragment newInstance() {
        return new SectionPagerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These preferences hold "sticky_section", "tab_tooltip" and "navigation_drawer_learned",
        // which are read and written across this class.
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Inherited field; this default stands until selectSection replaces it with the current
        // page title.
        sectionId = "apps_and_games";
        // The host must be MainActivity, here and in every other cast of getActivity in this
        // class.
        Ad.showBanner(((MainActivity) getActivity()).bannerContainer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_section_pager, container, false);
        pager = (ViewPager) rootView.findViewById(R.id.pager);
        // The adapter gets the child fragment manager, so its pages are nested under this
        // fragment.
        adapter = new SectionPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);

        loadingView = rootView.findViewById(R.id.loading);
        loadingIndicator = (ProgressBar) rootView.findViewById(R.id.loading_indicator);
        errorView = rootView.findViewById(R.id.error);
        errorLabel = (TextView) rootView.findViewById(R.id.error_label);
        retryButton = (Button) rootView.findViewById(R.id.retry);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        worker = new BackgroundWorker(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page and retry listeners are added here and removed in onPause, so they fire only while
        // the screen is resumed.
        pager.addOnPageChangeListener(this);
        retryButton.setOnClickListener(this);
        isResumed = true;
        MainActivity activity = (MainActivity) getActivity();
        drawerLayout = activity.drawerLayout;
        // Lets the toolbar scroll away with content again; onStop turns this off and expands the
        // app bar.
        setToolbarScrolling(true);
        activity.toolbar.setVisibility(View.VISIBLE);
        tabLayout = activity.tabLayout;
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        // 56 dp is converted to pixels and written straight into the layout params.
        tabLayout.getLayoutParams().height = Utils.dpToPx(56); // force tab height
        activity.appBarLayout.setVisibility(View.VISIBLE);

        if (reloadPending) {
            reloadPending = false;
            resetAdapter();
        }

        // Only an empty adapter triggers setup, so coming back to a resumed screen keeps the
        // existing pages and tabs; if the links are cached, no fetch is made.
        if (adapter.getCount() == 0) {
            // Links the strip to the pager before populateTabs swaps its default tabs for custom
            // ones.
            tabLayout.setupWithViewPager(pager);
            if (LinksBackend.isLoaded()) {
                loadingView.setVisibility(View.GONE);
                populateTabs();
            } else {
                loadItems();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
        pager.removeOnPageChangeListener(this);
        retryButton.setOnClickListener(null);
        if (tooltipView != null) {
            tooltipView.setVisibility(View.GONE);
            setToolbarScrolling(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        setToolbarScrolling(false);
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // Removes the drawer listener that onGlobalLayout may have added.
            activity.removeDrawerListener(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        // The home button closes the drawers and is reported as handled; other items go to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            drawerLayout.closeDrawers();
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both can still be null if the fragment is destroyed before onCreateView or
        // onActivityCreated ran.
        if (adapter != null) {
            adapter.clear();
        }
        if (worker != null) {
            worker.cancel("links_backend.get_items");
        }
    }

    /**
     * Does nothing before onCreateView; afterwards the pager gets a fresh empty adapter, so the
     * next onResume or a successful fetch rebuilds the tabs.
     */
    final void resetAdapter() {
        if (adapter != null) {
            adapter.clear();
            adapter = new SectionPagerAdapter(getChildFragmentManager());
            pager.setAdapter(adapter);
        }
    }

    /**
     * Posted by MainActivity when the links change: rebuilds the pages and fetches them again.
     */
    public final void refresh() {
        new RefreshRunnable(this).run();
    }

    /**
     * The result arrives in onTaskResult; the error view is hidden first so a retry shows
     * only the spinner.
     */
    final void loadItems() {
        errorView.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);
        // The same action string ties this call to runTask, onTaskResult and the cancel in
        // onDestroy; no arguments are passed.
        worker.execute("links_backend.get_items", null, this);
    }

    /**
     * Builds one page per section, then one custom tab whose icon and text are looked up by name:
     * a section titled "apps" uses drawable "ic_sect_apps" and string "tab_apps". If pages is
     * null, no tabs are rebuilt, but the strip is still shown and the saved section restored.
     */
    private void populateTabs() {
        if (adapter.pages != null) {
            adapter.pages.clear();
            for (String section : LinksBackend.getSections()) {
                adapter.pages.add(new PagerItem(section, new SectionPagerAdapter.SectionPage(adapter, section)));
            }
            adapter.notifyDataSetChanged();

            // Clears the default tabs made from page titles; addTab with false doesn't select,
            // because selection happens later in onGlobalLayout.
            tabLayout.removeAllTabs();
            LayoutInflater inflater = LayoutInflater.from(tabLayout.getContext().getApplicationContext());
            for (PagerItem item : adapter.pages) {
                View tabView = inflater.inflate(R.layout.tab_section, tabLayout, false);
                ImageView icon = (ImageView) tabView.findViewById(R.id.icon);
                icon.setImageResource(ResourcesUtil.getDrawableId("ic_sect_" + item.getTitle()));
                TextView title = (TextView) tabView.findViewById(R.id.title);
                title.setText(ResourcesUtil.getStringByName("tab_" + item.getTitle()));

                // attach the custom view and refresh the tab if it is already placed
                TabLayout.Tab tab = tabLayout.newTab();
                tab.setCustomView(tabView);
                tabLayout.addTab(tab, false);
            }
        }
        tabLayout.setVisibility(View.VISIBLE);

        // Reads the cached links synchronously, which assumes a successful load has happened.
        LinksResponse response = (LinksResponse) LinksBackend.getInstance().getItems(null).data;
        int savedSection = prefs.getInt("sticky_section", 0);
        // Clamps a saved index that no longer exists: with 4 sections the valid range is 0 to 3,
        // so a stored 5 becomes 0 and is saved back.
        if (savedSection > response.sections.size() - 1) {
            savedSection = 0;
            prefs.edit().putInt("sticky_section", savedSection).apply();
        }

        savedSection = prefs.getInt("sticky_section", 0);
        // Selecting without animation may not trigger onPageSelected, so selectSection is called
        // directly to set the title, colors and analytics.
        pager.setCurrentItem(savedSection, false);
        selectSection(savedSection);

        ViewTreeObserver observer = this.tabLayout.getViewTreeObserver();
        if (observer.isAlive()) {
            // Runs the listeners already registered now, then registers this one, so
            // onGlobalLayout runs after the tabs are laid out and their widths are known.
            observer.dispatchOnGlobalLayout();
            observer.addOnGlobalLayoutListener(this);
        }
    }

    /**
     * Records the position in currentTab and its page title in sectionId, sets the toolbar title
     * from "section_" plus the title, colors the tab white and logs the screen with its section
     * id.
     */
    private void selectSection(int position) {
        currentTab = position;
        sectionId = adapter.getPageTitle(position);
        if (searchView != null && searchView.hasFocus()) {
            searchView.clearFocus();
        }

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.toolbar.setTitle(ResourcesUtil.getStringByName("section_" + adapter.getPageTitle(position)));
        }

        // Bounds check before getTabAt, since the strip can hold fewer tabs than the pager has
        // pages.
        if (position < tabLayout.getTabCount()) {
            TabLayout.Tab tab = tabLayout.getTabAt(position);
            if (tab != null) {
                View tabContent = tab.getCustomView();
                if (tabContent != null) {
                    ImageView icon = (ImageView) tabContent.findViewById(R.id.icon);
                    icon.setColorFilter(ResourcesUtil.getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                    TextView title = (TextView) tabContent.findViewById(R.id.title);
                    title.setTextColor(ResourcesUtil.getColor(R.color.white));
                }
            }
        }
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("section_id", sectionId);
        Analytics.trackScreen(this.getClass().getSimpleName(), map);
    }

    private void showTooltip() {
        // Appears only with five or more pages, because fewer tabs are less likely to overflow the
        // strip.
        if (adapter.getCount() >= 5) {
            // The strip's first child is the scrolled content, so its width minus the strip's
            // width is how far the tabs can scroll.
            View tabContainer = tabLayout.getChildAt(0);
            scrollThreshold = (int) ((tabContainer.getWidth() - tabLayout.getWidth()) * 0.8);

            // From here on, onScroll receives scroll positions to compare with scrollThreshold.
            tabLayout.setScrollListener(this);
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                tooltipView = activity.tooltip;
                tooltipView.setVisibility(View.VISIBLE);
                activity.tooltipContent.setOnClickListener(this);
                // Holds the app bar expanded and fixed while the tooltip shows.
                setToolbarScrolling(false);
            }
        }
    }

    /**
     * Scrolling true sets scroll plus enterAlways on the toolbar; false clears the flags and also
     * animates the app bar open.
     */
    private void setToolbarScrolling(boolean scrolling) {
        // scroll | enterAlways, or 0 for no scrolling
        int scrollFlags = scrolling ? AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS : 0;

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) activity.toolbar.getLayoutParams();
            params.setScrollFlags(scrollFlags);

            if (!scrolling) {
                activity.appBarLayout.setExpanded(true, true);
            }
        }
    }

    /**
     * The scroll listener is removed first so later scroll reports can't dismiss again. The toast
     * follows only a scroll dismissal. "tab_tooltip" is always written, which stops onGlobalLayout
     * and onDrawerClosed from showing the tooltip again.
     */
    private void dismissTooltip(boolean scrolled) {
        tabLayout.setScrollListener(null);

        if (tooltipView != null) {
            tooltipView.setVisibility(View.GONE);
            tooltipView = null;
            setToolbarScrolling(true);
        }

        if (scrolled) {
            Context context = getContext();
            if (context != null) {
                Toast.makeText(context, R.string.tooltip_section_tab_toast, Toast.LENGTH_SHORT).show();
            }
        }

        prefs.edit().putBoolean("tab_tooltip", true).apply();
    }

    @Override
    public final boolean isRootScreen() {
        return true;
    }

    @Override
    public final boolean isDrawerOpen() {
        return RootFragment.handleBackPress(getActivity(), drawerLayout);
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageSelected(int position) {
        // Saved on every page change, so the next populateTabs reopens this section.
        prefs.edit().putInt("sticky_section", position).apply();
        // The previous tab is reset to the light primary color before selectSection colors the new
        // one white.
        int oldTab = currentTab;
        if (currentTab != -1 && tabLayout.getTabCount() >= oldTab - 1) {
            TabLayout.Tab tab = tabLayout.getTabAt(oldTab);
            if (tab != null) {
                View tabContent = tab.getCustomView();
                if (tabContent != null) {
                    ImageView icon = (ImageView) tabContent.findViewById(R.id.icon);
                    icon.setColorFilter(ResourcesUtil.getColor(R.color.colorPrimaryLight), PorterDuff.Mode.SRC_IN);
                    TextView title = (TextView) tabContent.findViewById(R.id.title);
                    title.setTextColor(ResourcesUtil.getColor(R.color.colorPrimaryLight));
                }
            }
        }
        selectSection(position);
    }

    @Override
    public final void onPageScrollStateChanged(int newState) {
    }

    @Override
    public final Result runTask(final String action, Bundle args) {
        Result result = null;
        switch (action) {
            case "links_backend.get_items":
                result = LinksBackend.getInstance().getItems(args);
                break;
            default:
                result = super.runTask(action, args);
                break;
        }
        return result;
    }

    @Override
    public final void onTaskResult(String action, Result result) {
        switch (action) {
            case "links_backend.get_items":
                if (isResumed) {
                    if (result.isSuccess()) {
                        loadingView.setVisibility(View.GONE);
                        populateTabs();

                    } else {
                        // On failure the spinner gives way to the backend's message and the retry
                        // button, which reaches loadItems through onClick.
                        loadingIndicator.setVisibility(View.GONE);
                        errorLabel.setText(result.getErrorMessage());
                        errorView.setVisibility(View.VISIBLE);
                    }
                }
                break;
            default:
                super.onTaskResult(action, result);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.retry) {
            loadItems();

        } else if (view.getId() == R.id.tooltip_content) {
            dismissTooltip(false);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onGlobalLayout() {
        ViewTreeObserver observer = tabLayout.getViewTreeObserver();
        // The listener is removed first so this runs once per registration;
        // removeOnGlobalLayoutListener exists only from API 16, and older versions use the
        // deprecated name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            observer.removeOnGlobalLayoutListener(this);
        } else {
            observer.removeGlobalOnLayoutListener(this);
        }

        // Selects the restored tab once layout is done, so the strip matches the page the pager
        // shows.
        if (tabLayout.getTabCount() > currentTab) {
            TabLayout.Tab tab = tabLayout.getTabAt(currentTab);
            if (tab != null) {
                tab.select();
            }
        }

        // The tooltip shows at once if the user already knows the drawer; otherwise it waits for
        // onDrawerClosed.
        boolean tabTooltipShown = prefs.getBoolean("tab_tooltip", false);
        if (!tabTooltipShown) {
            boolean drawerLearnedBefore = prefs.getBoolean("navigation_drawer_learned", false);
            if (drawerLearnedBefore) {
                showTooltip();
            } else {
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    activity.addDrawerListener(this);
                }
            }
        }
    }

    @Override
    public final void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public final void onDrawerOpened(View drawerView) {
    }

    @Override
    public final void onDrawerStateChanged(int newState) {
    }

    @Override
    public final void onDrawerClosed(View drawerView) {
        boolean tabTooltipShown = prefs.getBoolean("tab_tooltip", false);
        // isAdded keeps a closing drawer from acting on a detached fragment; the listener stays
        // registered until onStop.
        if (!tabTooltipShown && isAdded()) {
            showTooltip();
        }
    }

    @Override
    public final void onScroll(int scrollX) {
        // Any scroll at or past the threshold dismisses the tooltip, and the context check skips
        // this when detached.
        if (getContext() != null && scrollX >= scrollThreshold) {
            dismissTooltip(true);
        }
    }

    /**
     * Runs synchronously from refresh: the adapter is replaced, then the links are fetched again,
     * and onTaskResult fills the new adapter.
     */
    private static class RefreshRunnable
        implements Runnable
    {
        final SectionPagerFragment fragment;

        RefreshRunnable(SectionPagerFragment paramSectionPagerFragment)
        {
            fragment = paramSectionPagerFragment;
        }

        public void run()
        {
            fragment.resetAdapter();
            fragment.loadItems();
        }
    }
}
