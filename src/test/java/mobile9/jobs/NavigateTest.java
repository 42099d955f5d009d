package mobile9.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ImageButton;

import com.mobile9.cronus.R;
import com.orm.SugarRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobile9.Screen;
import mobile9.activity.MainActivity;
import mobile9.backend.LinksBackend;
import mobile9.database.LinksTable;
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

    /** Taps the list cell (card, button, header, menu row) showing the text through its tap overlay, as a finger on it does. */
    static void tapCell(MainActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        assertTrue(name + ": " + Screen.texts(activity), Screen.waitUntil(15000, () -> Screen.find(root, name) != null));
        View view = Screen.find(root, name);
        while (view.findViewById(R.id.tap) == null) {
            view = (View) view.getParent();
        }
        view.findViewById(R.id.tap).performClick();
        Screen.waitUntil(200, () -> false);
    }

    /** Runs the drawer's slide (stepped by drawing, as the screen does) until it is open or closed as asked; true when it got there. */
    static boolean drawerSettles(MainActivity activity, boolean open) throws Exception {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        return Screen.waitUntil(10000, () -> {
            activity.getWindow().getDecorView().draw(canvas);
            return activity.drawerLayout.isDrawerOpen(GravityCompat.START) == open;
        });
    }

    /** Picks the suggestion at the position, as a tap on its row does. */
    static void pick(SearchView view, int position) throws Exception {
        SearchView.SearchAutoComplete text = view.findViewById(R.id.search_src_text);
        text.getOnItemClickListener().onItemClick(null, null, position, position);
        Screen.waitUntil(300, () -> false);
    }

    /** Opens the drawer as a swipe from the edge does. */
    static void openDrawer(MainActivity activity) throws Exception {
        activity.drawerLayout.openDrawer(GravityCompat.START);
        assertTrue(drawerSettles(activity, true));
    }

    static void waitPage(MainActivity activity, Class<?> page) throws Exception {
        assertTrue(page.getSimpleName() + ": " + Screen.texts(activity), Screen.waitUntil(15000, () -> page.isInstance(Screen.page(activity))));
    }

    static void back(MainActivity activity) throws Exception {
        activity.onBackPressed();
        Screen.waitUntil(300, () -> false);
    }

    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.application.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @After
    public void restore() {
        StubServer.setUpdate(null, false, false, false);
    }

    /** JOBS 6: a submitted search opens the topic page (after a retry when offline), whose suggestion, file, collection and other-gallery buttons open their pages. */
    @Test
    public void topicPageOpensItsParts() throws Exception {
        Screen.server();
        StubServer.setUpdate("1.0", false, false, false); // no update for a resume to open
        ActivityController<MainActivity> controller = Screen.home();
        MainActivity activity = controller.get();
        Screen.tap(activity, "Wallpapers");
        setOnline(false);
        search(activity).setQuery("nature", true);
        waitPage(activity, TopicFragment.class);
        View page = Screen.page(activity).getView();
        assertTrue(Screen.waitUntil(10000, () -> Screen.texts(page).contains("No internet connection")));
        controller.pause().resume(); // a screen over it for a moment: the topic loads again on resume, and fails again
        assertTrue(Screen.waitUntil(10000, () -> Screen.texts(page).contains("No internet connection")));
        setOnline(true);
        Screen.tap(activity, "Try again");
        RecyclerView list = page.findViewById(R.id.list);
        assertTrue(Screen.waitUntil(15000, () -> Screen.texts(list).containsAll(Arrays.asList("Nature", "nature", "Sea Week"))));

        tapCell(activity, "Nature");
        waitPage(activity, GalleryPagerFragment.class);
        assertEquals("Nature Wallpapers", String.valueOf(activity.toolbar.getTitle()));
        back(activity);
        waitPage(activity, TopicFragment.class);
        RecyclerView topicList = Screen.page(activity).getView().findViewById(R.id.list);
        View header = Screen.find(topicList, "nature");
        while (header.getParent() != topicList) {
            header = (View) header.getParent();
        }
        RecyclerView files = (RecyclerView) topicList.getChildAt(topicList.indexOfChild(header) + 1);
        files.getChildAt(0).findViewById(R.id.tap).performClick();
        waitPage(activity, FileFragment.class);
        assertTrue(Screen.waitUntil(15000, () -> Screen.texts(activity).contains("Blue Lagoon")));
        back(activity);
        tapCell(activity, "Sea Week");
        waitPage(activity, GalleryFragment.class);
        assertEquals("Sea Week", String.valueOf(activity.toolbar.getTitle()));
        back(activity);
        waitPage(activity, TopicFragment.class);
        RecyclerView again = Screen.page(activity).getView().findViewById(R.id.list);
        again.scrollToPosition(again.getAdapter().getItemCount() - 1);
        assertTrue(Screen.waitUntil(5000, () -> Screen.texts(again).contains("nature in other galleries")));
        tapCell(activity, "Videos");
        waitPage(activity, GalleryFragment.class);
        assertTrue(Screen.waitUntil(15000, () -> Screen.texts(activity).contains("Waves Loop")));
    }

    /** JOBS 7: an empty focused field and 3 or more characters show the server's tags, 2 show none; a pick opens its topic, a manga pick its manga. */
    @Test
    public void searchShowsSuggestions() throws Exception {
        MainActivity activity = Screen.launchHome();
        SearchView view = search(activity);
        assertTrue(Screen.waitUntil(10000, () -> suggestions(view).containsAll(Arrays.asList("tools", "photo", "racing"))));
        view.setQuery("to", false);
        Screen.waitUntil(1000, () -> false);
        assertEquals(0, suggestions(view).size());
        view.setQuery("phot", false);
        assertTrue(Screen.waitUntil(10000, () -> suggestions(view).equals(Arrays.asList("photo"))));
        pick(view, 0);
        waitPage(activity, TopicFragment.class);
        assertTrue(Screen.waitUntil(15000, () -> Screen.texts(activity).containsAll(Arrays.asList("Photo Frame Pro", "Quick Scan"))));

        back(activity);
        waitPage(activity, SectionPagerFragment.class);
        Screen.tap(activity, "Books");
        tapCell(activity, "Newest");
        waitPage(activity, GalleryPagerFragment.class);
        SearchView manga = search(activity);
        manga.setQuery("c", false);
        assertTrue(Screen.waitUntil(10000, () -> suggestions(manga).equals(Arrays.asList("City Cat"))));
        pick(manga, 0);
        waitPage(activity, FileFragment.class);
        assertTrue(Screen.waitUntil(15000, () -> Screen.texts(activity).contains("City Cat - Chapter 2")));
    }

    /** JOBS 24: from a file page the drawer's downloads opens the downloads page with the back stack cleared, then home opens home. */
    @Test
    public void drawerOpensHomeAndDownloads() throws Exception {
        MainActivity activity = Screen.launchHome();
        tapCell(activity, "Sky Weather");
        waitPage(activity, FileFragment.class);
        openDrawer(activity);
        tapCell(activity, "Downloads");
        waitPage(activity, DownloadFragment.class);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(drawerSettles(activity, false));
        assertTrue(Screen.texts(activity).contains("No downloads yet."));
        openDrawer(activity);
        tapCell(activity, "Home");
        waitPage(activity, SectionPagerFragment.class);
        assertTrue(Screen.waitUntil(15000, () -> Screen.texts(activity).contains("Popular Apps")));
    }

    /** JOBS 37: with a landing entry the splash ends on its collection (back goes home); without, on home. */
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
        RecyclerView list = Screen.page(activity).getView().findViewById(R.id.list);
        assertTrue(Screen.waitUntil(15000, () -> list.getChildCount() >= 4));
        assertEquals("Sea Week", String.valueOf(activity.toolbar.getTitle()));
        back(activity);
        waitPage(activity, SectionPagerFragment.class);

        links.set(null, null);
        SugarRecord.deleteAll(LinksTable.class);
        Screen.launchHome();
    }

    /** JOBS 39: the section promo and the drawer cover promo open the homepage in the browser. */
    @Test
    public void promosOpenTheBrowser() throws Exception {
        MainActivity activity = Screen.launchHome();
        Screen.page(activity).getView().findViewById(R.id.promo).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.homepage.example", intent.getDataString());
        openDrawer(activity);
        activity.findViewById(R.id.menu).findViewById(R.id.promo).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://www.homepage.example", intent.getDataString());
    }

    /** JOBS 40: back leaves a file page for home; on home it closes the drawer, then asks, then exits. */
    @Test
    public void backClosesDrawerThenAsksThenExits() throws Exception {
        MainActivity activity = Screen.launchHome();
        tapCell(activity, "Sky Weather");
        waitPage(activity, FileFragment.class);
        back(activity);
        waitPage(activity, SectionPagerFragment.class);
        for (int i = 0; i < activity.toolbar.getChildCount(); i++) {
            if (activity.toolbar.getChildAt(i) instanceof ImageButton) {
                activity.toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(drawerSettles(activity, true));
        back(activity);
        assertTrue(drawerSettles(activity, false));
        assertFalse(activity.isFinishing());
        back(activity);
        assertEquals("Tap back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
        // The exit question is asked again once its 2.5 s are over.
        Screen.waitUntil(2600, () -> false);
    }
}
