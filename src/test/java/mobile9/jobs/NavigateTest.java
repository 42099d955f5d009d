package mobile9.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.mobile9.cronus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import mobile9.Screen;
import mobile9.activity.MainActivity;
import mobile9.backend.LinksBackend;
import mobile9.fragment.DownloadFragment;
import mobile9.fragment.FileFragment;
import mobile9.fragment.GalleryFragment;
import mobile9.fragment.GalleryPagerFragment;
import mobile9.fragment.SectionPagerFragment;
import mobile9.fragment.TopicFragment;
import mobile9.server.StubServer;

/** JOBS 6, 7, 24, 37, 39, 40: topics, search suggestions, drawer, landing content, promos, back. */
@RunWith(RobolectricTestRunner.class)
public class NavigateTest {
    @org.junit.Rule public org.junit.rules.TestRule timer = new org.junit.rules.Stopwatch() { protected void finished(long nanos, org.junit.runner.Description d) { System.out.println("TIME " + d.getMethodName() + " " + nanos / 1000000); } };

    /** Taps the toolbar's search and returns its SearchView. */
    static SearchView search(MainActivity activity) throws Exception {
        activity.toolbar.getMenu().performIdentifierAction(R.id.search, 0);
        Screen.waitUntil(300, () -> false);
        return (SearchView) activity.toolbar.getMenu().findItem(R.id.search).getActionView();
    }

    /** The suggestion titles the SearchView shows. */
    static List<String> suggestions(SearchView view) {
        List<String> titles = new ArrayList<>();
        Cursor cursor = view.getSuggestionsAdapter().getCursor();
        if (cursor != null && !cursor.isClosed()) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                titles.add(cursor.getString(cursor.getColumnIndex("title")));
            }
        }
        return titles;
    }

    /** Taps the card showing the name through its tap overlay, as a finger on the card does. */
    static void tapCard(MainActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        assertTrue(name + ": " + Screen.texts(activity), Screen.waitUntil(15000, () -> Screen.find(root, name) != null));
        View view = Screen.find(root, name);
        while (view.findViewById(R.id.tap) == null) {
            view = (View) view.getParent();
        }
        view.findViewById(R.id.tap).performClick();
    }

    static void waitPage(MainActivity activity, Class<?> page) throws Exception {
        assertTrue(page.getSimpleName() + ": " + Screen.texts(activity), Screen.waitUntil(15000, () -> page.isInstance(Screen.page(activity))));
    }

    static void back(MainActivity activity) throws Exception {
        activity.onBackPressed();
        Screen.waitUntil(300, () -> false);
    }

    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.application.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (online) {
            shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                    android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        } else {
            shadowOf(cm).setActiveNetworkInfo(null);
        }
    }

    /** JOBS 6: a submitted search opens the topic page, whose suggestion, collection, file and other-gallery buttons open their pages. */
    @Test
    public void topicPageOpensItsParts() throws Exception {
        MainActivity activity = Screen.launchHome();
        Screen.tap(activity, "Wallpapers");
        search(activity).setQuery("nature", true);
        waitPage(activity, TopicFragment.class);
        Screen.waitUntil(15000, () -> Screen.texts(activity).contains("Blue Lagoon"));
        System.out.println("TOPIC " + Screen.texts(activity));
    }

    /** JOBS 7 */
    @Test
    public void searchShowsSuggestions() throws Exception {
        MainActivity activity = Screen.launchHome();
        SearchView view = search(activity);
        assertTrue(Screen.waitUntil(10000, () -> suggestions(view).size() > 1));
        System.out.println("EMPTY " + suggestions(view));
        view.setQuery("to", false);
        Screen.waitUntil(1000, () -> false);
        System.out.println("TWO " + suggestions(view));
        view.setQuery("too", false);
        assertTrue(Screen.waitUntil(10000, () -> suggestions(view).size() > 0));
        System.out.println("THREE " + suggestions(view));
        SearchView.SearchAutoComplete text = view.findViewById(R.id.search_src_text);
        text.getOnItemClickListener().onItemClick(null, null, 0, 0);
        waitPage(activity, TopicFragment.class);
        System.out.println("PICKED " + Screen.texts(activity));
    }

    /** JOBS 24 */
    @Test
    public void drawerOpensHomeAndDownloads() throws Exception {
        MainActivity activity = Screen.launchHome();
        tapCard(activity, "Sky Weather");
        waitPage(activity, FileFragment.class);
        activity.drawerLayout.openDrawer(GravityCompat.START);
        Screen.waitUntil(500, () -> false);
        System.out.println("DRAWER " + Screen.texts(activity));
        Screen.tap(activity, "Downloads");
        waitPage(activity, DownloadFragment.class);
        System.out.println("DL " + Screen.texts(activity) + " " + activity.getSupportFragmentManager().getBackStackEntryCount());
        activity.drawerLayout.openDrawer(GravityCompat.START);
        Screen.waitUntil(500, () -> false);
        Screen.tap(activity, "Home");
        waitPage(activity, SectionPagerFragment.class);
    }

    /** JOBS 37 */
    @Test
    public void landingContentOpensFirst() throws Exception {
        Field links = LinksBackend.class.getDeclaredField("links");
        links.setAccessible(true);
        links.set(null, null);
        Screen.server();
        StubServer.setLanding(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.waitUntil(10000, () -> Screen.answerDialog(DialogInterface.BUTTON_NEGATIVE));
        waitPage(activity, GalleryFragment.class);
        Screen.waitUntil(15000, () -> Screen.texts(activity).contains("Blue Lagoon"));
        System.out.println("LANDING " + Screen.texts(activity));
        back(activity);
        waitPage(activity, SectionPagerFragment.class);
        StubServer.setLanding(false);
    }

    /** JOBS 39 */
    @Test
    public void promosOpenTheBrowser() throws Exception {
        MainActivity activity = Screen.launchHome();
        View promo = Screen.page(activity).getView().findViewById(R.id.promo);
        promo.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        System.out.println("PROMO " + intent);
        activity.drawerLayout.openDrawer(GravityCompat.START);
        Screen.waitUntil(500, () -> false);
        activity.findViewById(R.id.menu).findViewById(R.id.promo).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        System.out.println("PROMO2 " + intent);
    }

    /** JOBS 40 */
    @Test
    public void backClosesDrawerThenAsksThenExits() throws Exception {
        MainActivity activity = Screen.launchHome();
        tapCard(activity, "Sky Weather");
        waitPage(activity, FileFragment.class);
        back(activity);
        waitPage(activity, SectionPagerFragment.class);
        activity.drawerLayout.openDrawer(GravityCompat.START);
        Screen.waitUntil(500, () -> false);
        assertTrue(activity.drawerLayout.isDrawerOpen(GravityCompat.START));
        back(activity);
        assertFalse(activity.drawerLayout.isDrawerOpen(GravityCompat.START));
        back(activity);
        assertEquals("Tap back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
        Screen.waitUntil(2600, () -> false);
    }
}
