/*
 * Drives MainActivity under Robolectric against StubServer by tapping and scrolling on visible
 * text. The tests check tab labels and icons, toolbar titles, the order of list entries,
 * page-by-page loading, retry after server errors, analytics log counts and remembered
 * preferences. find walks the shown view tree, current resolves the page on screen, and click and
 * scrollTo act on a text. await pumps the main looper with pauses until a condition holds. failing
 * points the app at a failing path and empties Http's body cache. The @After method resets that
 * and the update state between tests.
 */
package mobile9.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile9.cronus.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import mobile9.Screen;
import mobile9.activity.MainActivity;
import mobile9.adapter.FilterAdapter;
import mobile9.backend.model.Filter;
import mobile9.core.Http;
import mobile9.fragment.FileFragment;
import mobile9.fragment.GalleryFragment;
import mobile9.fragment.GalleryPagerFragment;
import mobile9.fragment.SectionPagerFragment;
import mobile9.server.StubServer;

/** JOBS 2-5: home sections, family galleries, categories and folders, collections, browsed as a person does. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Test
    public void homeSectionsShowTabsRowsAndPages() throws Exception {
        Screen.server();
        StubServer.setUpdate("1.0", false, false, false); // no update for a resume to open
        ActivityController<MainActivity> controller = Screen.home();
        MainActivity activity = controller.get();
        List<String> labels = new ArrayList<>();
        // Drawable name suffixes in tab order. Tab i must show ic_sect_ plus sections[i], so tab 0
        // expects ic_sect_apps_and_games.
        String[] sections = {"apps_and_games", "wallpapers", "ringtones", "music_and_videos", "stickers", "books"};
        for (int i = 0; i < activity.tabLayout.getTabCount(); i++) {
            View tab = activity.tabLayout.getTabAt(i).getCustomView();
            labels.add(((TextView) tab.findViewById(R.id.title)).getText().toString());
            // Robolectric records the resource id a drawable was loaded from, which is compared
            // with the id looked up by name.
            int icon = shadowOf(((ImageView) tab.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
            assertEquals(activity.getResources().getIdentifier("ic_sect_" + sections[i], "drawable", activity.getPackageName()), icon);
        }
        assertEquals(Arrays.asList("Apps", "Wallpapers", "Ringtones", "Media", "Stickers", "Books"), labels);
        assertEquals("Apps & Games", activity.toolbar.getTitle().toString());

        View page = current(activity);
        List<String> texts = Screen.texts(page);
        assertTrue(page.findViewById(R.id.promo).isShown());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Apps", "Games", "Today's hot apps", "Map Buddy", "Fit Steps",
                "Popular Apps", "Sky Weather", "Pocket Notes")));
        View row = find(page, "Sky Weather");
        // Climbs from the "Sky Weather" text to the list that holds its row.
        while (!(row instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        // That row scrolls sideways and holds more than two items.
        assertTrue(((RecyclerView) row).getLayoutManager().canScrollHorizontally() && ((RecyclerView) row).getAdapter().getItemCount() > 2);
        scrollTo(activity, "Tools");
        assertTrue(Screen.texts(current(activity)).contains("Photo"));
        // "Racing" is only on page 2, so reaching it shows the next page loaded.
        scrollTo(activity, "Racing"); // page 2, loaded on scroll

        controller.pause().stop().start().resume(); // the app left and came back
        // Clears the log so only the tab switch below is counted.
        ShadowLog.clear();
        tab(activity, "Wallpapers");
        assertTrue(await(() -> find(current(activity), "Popular Wallpapers") != null));
        // Exactly one section screen view is logged for the switch after coming back.
        assertEquals(1, ShadowLog.getLogsForTag("Analytics").stream().filter(log -> log.msg.startsWith("screen SectionPagerFragment")).count());
        assertEquals("Wallpapers", activity.toolbar.getTitle().toString());
        press(activity, "Wallpapers");
        assertTrue(Screen.page(activity) instanceof GalleryPagerFragment);
        back(activity);
        assertTrue(await(() -> Screen.page(activity) instanceof SectionPagerFragment && find(current(activity), "Popular Wallpapers") != null));
        // 1 is the index of the Wallpapers tab, which is kept after going into its gallery and
        // back.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("sticky_section", 0));
        assertEquals("Wallpapers", activity.toolbar.getTitle().toString());
    }

    /** JOBS 2: a first launch shows the drawer; once closed it is learned and the tab tooltip shows until tapped; neither comes back. */
    @Test
    public void drawerShowsOnceThenTheTabTooltip() throws Exception {
        Screen.server();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Dismisses the first-run dialog with its negative button.
        Screen.waitUntil(10000, () -> Screen.answerDialog(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(await(() -> Screen.page(activity) instanceof SectionPagerFragment && activity.tabLayout.getTabCount() > 0));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The tooltip stays hidden while the drawer is still shown.
        assertFalse(activity.tooltip.isShown());
        assertTrue(Screen.closeDrawer(activity));
        assertTrue(prefs.getBoolean("navigation_drawer_learned", false));
        assertTrue(await(() -> activity.tooltip.isShown()));
        // Tapping the tooltip hides it and stores "tab_tooltip".
        activity.tooltipContent.performClick();
        assertFalse(activity.tooltip.isShown());
        assertTrue(prefs.getBoolean("tab_tooltip", false));

        MainActivity later = Screen.launchHome();
        // For 1 s neither the drawer nor the tooltip may appear. computeScroll moves any drawer
        // animation forward so isDrawerVisible reflects it.
        assertFalse(Screen.waitUntil(1000, () -> {
            later.drawerLayout.computeScroll();
            return later.drawerLayout.isDrawerVisible(GravityCompat.START) || later.tooltip.isShown();
        }));
    }

    @Test
    public void failedSectionPagesShowRetry() throws Exception {
        Screen.server();
        StubServer.setUpdate("1.0", false, false, false); // no update for a resume to open
        ActivityController<MainActivity> controller = Screen.home();
        MainActivity activity = controller.get();
        // Switched on after the first page has loaded, so only the next page request fails.
        failing(true);
        scrollTo(activity, "Try again"); // page 2 fails: a retry row replaces the loading row
        // No page-2 entry may show while the retry row is there.
        assertEquals(null, find(current(activity), "Racing"));
        failing(false);
        press(activity, "Try again");
        scrollTo(activity, "Racing");

        failing(true);
        tab(activity, "Media"); // a first page fails: the error fills the page
        assertTrue(await(() -> find(current(activity), "Try again") != null));
        // A pause and resume makes the page request again, and it must show the error again.
        controller.pause().resume(); // a screen over it for a moment: the page loads again on resume, and fails again
        assertTrue(await(() -> find(current(activity), "Try again") != null));
        failing(false);
        press(activity, "Try again");
        assertTrue(await(() -> find(current(activity), "Popular Videos") != null));
    }

    @Test
    public void familyGalleryTabsSortsAndPages() throws Exception {
        Screen.server();
        StubServer.setUpdate("1.0", false, false, false); // no update to show on coming back
        ActivityController<MainActivity> controller = Screen.launch(null);
        MainActivity activity = controller.get();
        assertTrue(await(() -> Screen.page(activity) instanceof SectionPagerFragment));
        press(activity, "Apps");
        assertEquals(Arrays.asList("Categories", "Popular", "Newest", "Featured"), tabTexts(activity));
        // The gallery opens on index 1, Popular.
        assertEquals(1, pager(activity).getCurrentItem());
        assertTrue(await(() -> before(current(activity), "Sky Weather", "Pocket Notes")));

        tab(activity, "Newest");
        assertTrue(await(() -> before(current(activity), "Quick Scan", "Tiny Calc")));
        // "Sky Weather" is not on the first page of Newest, only on page 2.
        assertEquals(null, find(current(activity), "Sky Weather"));
        scrollTo(activity, "Sky Weather"); // page 2

        // Away from the app and back, a tab change still counts once.
        controller.pause().stop().restart().resume();
        // Counts the gallery screen views logged so far.
        Callable<Long> hits = () -> ShadowLog.getLogsForTag("Analytics").stream().filter(l -> l.msg.startsWith("screen GalleryFragment")).count();
        long seen = hits.call();
        tab(activity, "Featured");
        // The tab change adds exactly one.
        assertEquals(seen + 1, (long) hits.call());
        assertTrue(await(() -> before(current(activity), "Tiny Calc", "Pocket Notes")));
        assertEquals(null, find(current(activity), "Sky Weather"));
        scrollTo(activity, "Newest");
        press(activity, "Newest"); // "See newest"
        // "See newest" switches the pager to index 2, Newest.
        assertEquals(2, pager(activity).getCurrentItem());

        back(activity);
        press(activity, "Games"); // the last sort is remembered
        assertTrue(Screen.page(activity) instanceof GalleryPagerFragment);
        // Games opens on index 2 as well, because the last sort chosen was Newest.
        assertEquals(2, pager(activity).getCurrentItem());
    }

    @Test
    public void galleryAndCategoriesRetryAfterServerError() throws Exception {
        MainActivity activity = Screen.launchHome();
        // Turned on after home has loaded, so only the gallery and its tabs fail.
        failing(true);
        press(activity, "Apps");
        assertTrue(await(() -> find(current(activity), "Try again") != null));
        tab(activity, "Categories");
        assertTrue(await(() -> find(current(activity), "Try again") != null));
        failing(false);
        press(activity, "Try again");
        assertTrue(await(() -> find(current(activity), "Photo") != null));
        tab(activity, "Popular");
        // Popular still shows its own error after Categories recovered, so it needs its own retry.
        press(activity, "Try again");
        assertTrue(await(() -> find(current(activity), "Sky Weather") != null));
    }

    @Test
    public void categoriesAndFoldersOpenFilteredGalleries() throws Exception {
        MainActivity activity = Screen.launchHome();
        press(activity, "Apps");
        tab(activity, "Categories");
        press(activity, "Photo");
        assertEquals("Photo Apps", activity.toolbar.getTitle().toString());
        // A category gallery has no Categories tab.
        assertEquals(Arrays.asList("Popular", "Newest", "Featured"), tabTexts(activity));
        assertTrue(await(() -> before(current(activity), "Photo Frame Pro", "Quick Scan")));
        // Only files of the category show, so "Sky Weather" is absent.
        assertEquals(null, find(current(activity), "Sky Weather"));

        back(activity);
        tab(activity, "Popular");
        press(activity, "Tools"); // category button in the grid
        assertEquals("Tools Apps", activity.toolbar.getTitle().toString());
        assertTrue(await(() -> before(current(activity), "Sky Weather", "Pocket Notes")));
        assertEquals(null, find(current(activity), "Quick Scan"));

        back(activity);
        // Two steps back, out of the category and the gallery, to home.
        back(activity);
        scrollTo(activity, "Photo");
        press(activity, "Photo"); // folder-group button on home
        assertEquals("Photo Apps", activity.toolbar.getTitle().toString());
        assertTrue(await(() -> before(current(activity), "Photo Frame Pro", "Quick Scan")));

        back(activity);
        tab(activity, "Books");
        press(activity, "Categories");
        // The books gallery keeps Newest as its only sort.
        assertEquals(Arrays.asList("Categories", "Newest"), tabTexts(activity)); // manga: Newest only
        press(activity, "City Cat");
        assertTrue(Screen.page(activity) instanceof FileFragment);
        assertTrue(await(() -> find(current(activity), "City Cat - Chapter 2") != null));

        // Set on the worker, as the categories tab does, the filters reach the list only on the main thread.
        Bundle args = new Bundle();
        args.putString("family_id", "apps");
        // Built without a context. Only the family argument is given.
        FilterAdapter filters = new FilterAdapter(null, args);
        Filter photo = new Filter();
        photo.id = "7";
        Thread worker = new Thread(() -> filters.setFilters(new Filter[]{photo}));
        worker.start();
        worker.join();
        // The filters were set from another thread, so the count stays 0 until the main looper
        // runs.
        assertEquals(0, filters.getItemCount());
        ShadowLooper.idleMainLooper();
        // One filter gives two items.
        assertEquals(2, filters.getItemCount());
    }

    @Test
    public void collectionOpensItsFiles() throws Exception {
        MainActivity activity = Screen.launchHome();
        scrollTo(activity, "Starter Apps");
        press(activity, "Starter Apps");
        assertTrue(Screen.page(activity) instanceof GalleryFragment);
        assertTrue(await(() -> Screen.texts(current(activity)).containsAll(
                Arrays.asList("Pocket Notes", "Sky Weather", "Tiny Calc", "Quick Scan"))));
        assertEquals("Starter Apps", activity.toolbar.getTitle().toString());
    }

    @After
    public void restore() throws Exception {
        // Runs even after a failed test, so the next test starts with a working server and no
        // update offered.
        failing(false);
        StubServer.setUpdate(null, false, false, false);
    }

    /** Sends the app's requests to a path of the stand-in that answers 404 (true), or back to the stand-in, and drops the bodies Http keeps. */
    static void failing(boolean on) throws Exception {
        // Reads Http's private static "cache" field. Clearing it makes sure a body stored before
        // the switch is not returned after it, in either direction.
        Field cache = Http.class.getDeclaredField("cache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // With on, every request path is put under "/down".
        System.setProperty("mobile9.server", Screen.server().baseUrl() + (on ? "/down" : ""));
    }

    /**
     * Runs the main looper until the condition holds (at most 15 s), pausing between runs long enough for a started
     * page request to finish: the app fills its list adapters on the worker thread, so a layout pass in the middle of
     * that would see a half-changed list.
     */
    static boolean await(Callable<Boolean> condition) throws Exception {
        // The deadline is 15 s. The condition is first checked after one sleep, so even a true
        // condition costs about 250 ms.
        long end = System.currentTimeMillis() + 15000;
        do {
            Thread.sleep(250);
            // Runs the main looper for up to 50 ms of work each round.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return true;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    static void back(MainActivity activity) throws Exception {
        activity.onBackPressed();
        settle();
    }

    /**
     * Three rounds of await with a condition that is always true, roughly 0.75 s, so posted work
     * and page requests can finish.
     */
    static void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            await(() -> true);
        }
    }

    static ViewPager pager(MainActivity activity) {
        // The pager inside the current page's view, or null if it has none.
        return Screen.page(activity).getView().findViewById(R.id.pager);
    }

    /** The view of the page on screen: the pager's shown page, or the page itself. */
    static View current(MainActivity activity) {
        Fragment page = Screen.page(activity);
        // pager is only looked up once the page has a view.
        ViewPager pager = page.getView() == null ? null : pager(activity);
        if (pager == null) {
            return page.getView();
        }
        for (Fragment f : page.getChildFragmentManager().getFragments()) {
            // The shown pager page is the child fragment whose view sits directly in the pager and
            // whose user-visible hint is set. If none matches, the result is null.
            if (f != null && f.getView() != null && f.getView().getParent() == pager && f.getUserVisibleHint()) {
                return f.getView();
            }
        }
        return null;
    }

    static List<String> tabTexts(MainActivity activity) {
        List<String> texts = new ArrayList<>();
        for (String text : Screen.texts(activity.tabLayout)) {
            // Gallery tab titles are padded, so they are trimmed before comparing.
            texts.add(text.trim());
        }
        return texts;
    }

    /** Both texts show and the first comes first. */
    static boolean before(View root, String first, String second) {
        List<String> texts = Screen.texts(root);
        // indexOf gives -1 for an absent second text, which makes the check false, so both texts
        // must show.
        return texts.contains(first) && texts.indexOf(first) < texts.indexOf(second);
    }

    /** The first shown view under root whose trimmed text is the text (gallery tab titles are padded). */
    static View find(View root, String text) {
        // Hidden views and their whole subtrees are skipped, so off-screen pages never match.
        if (root == null || !root.isShown()) {
            return null;
        }
        // String.valueOf keeps a view with null text from throwing.
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()).trim())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                // Depth first in child order, so the first match in layout order wins.
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void tab(MainActivity activity, String text) throws Exception {
        click(() -> activity.tabLayout, text);
    }

    static void press(MainActivity activity, String text) throws Exception {
        click(() -> current(activity), text);
    }

    /** Waits for the text and taps its cell's tap view, or its nearest clickable parent, as a person would. */
    static void click(Callable<View> root, String text) throws Exception {
        View[] hit = new View[1];
        // The one-element array carries the match out of the lambda. await gives up after 15 s.
        if (!await(() -> (hit[0] = find(root.call(), text)) != null)) {
            // The message lists the texts that did show, to tell what the screen held.
            throw new AssertionError("no \"" + text + "\" in " + Screen.texts(root.call()));
        }
        View view = hit[0];
        // Climbs until it reaches a clickable view. If an ancestor holds a view with id tap, that
        // view is tapped instead and the climb stops.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
            if (view.findViewById(R.id.tap) != null) {
                view = view.findViewById(R.id.tap);
                break;
            }
        }
        view.performClick();
        // Lets the screen change and any request started by the tap finish before the next step.
        settle();
    }

    /** Scrolls the page's list down, as a person swipes, until the text shows. */
    static void scrollTo(MainActivity activity, String text) throws Exception {
        // At most 60 scrolls of 150 px, 9000 px in all. The page is looked up again each time in
        // case it was replaced.
        for (int i = 0; i < 60 && find(current(activity), text) == null; i++) {
            ((RecyclerView) current(activity).findViewById(R.id.list)).scrollBy(0, 150);
            // Gives a page request started by the scroll time to finish and be laid out.
            await(() -> true);
        }
        // The message lists the texts that show if the text never appeared.
        assertFalse(Screen.texts(current(activity)).toString(), find(current(activity), text) == null);
    }
}
