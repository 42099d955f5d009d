/*
 * Robolectric tests that drive MainActivity as a user would. They tap cards on the home tabs, wait
 * for the file page (FileFragment) to load, and then check its preview, texts, share intent and
 * downloads. The static helpers tapCard, open, scrolledTexts and back form the navigation path
 * that every test follows, and they poll with Screen.waitUntil because loads happen
 * asynchronously. Tests that change the "mobile9.server" system property first store its value in
 * the server field, and restoreServer puts it back afterwards. Downloads are not started by the
 * system here: runService hands each started service intent to a DownloadService controller and
 * then waits for its list of downloads to empty.
 */
package mobile9.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mobile9.cronus.R;
import com.orm.query.Condition;
import com.orm.query.Select;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mobile9.Screen;
import mobile9.activity.MainActivity;
import mobile9.activity.PreviewActivity;
import mobile9.common.FileManager;
import mobile9.database.DownloadTable;
import mobile9.dialog.PremiumDialog;
import mobile9.fragment.FileFragment;
import mobile9.fragment.SectionPagerFragment;
import mobile9.service.DownloadService;

/** JOBS 8-11: the file page, its full-screen preview, share and download. */
@RunWith(RobolectricTestRunner.class)
public class FilePageTest {

    /**
     * Holds the "mobile9.server" value read before a test changes it. It stays null in tests that
     * never touch the property.
     */
    private String server;

    /**
     * Runs after every test, including failed ones, so a server URL pointing at a failing path or
     * a local socket never carries over into a later test in the same JVM.
     */
    @After
    public void restoreServer() {
        // Null means nothing was saved. System.setProperty throws NullPointerException on a null
        // value, so the restore is skipped in that case.
        if (server != null) {
            System.setProperty("mobile9.server", server);
        }
    }

    /** Taps the card showing the name, scrolling the shown home tab to it: its tap overlay, as a finger on the card does. */
    static void tapCard(MainActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The first round waits up to 5 s for the card, and later rounds wait 100 ms each, with at
        // most 20 rounds. Between rounds the visible list scrolls 300 px, so a card three screens
        // down is found once i reaches 3.
        for (int i = 0; i < 20 && !Screen.waitUntil(i == 0 ? 5000 : 100, () -> Screen.find(root, name) != null); i++) {
            for (Fragment tab : Screen.page(activity).getChildFragmentManager().getFragments()) {
                // Only the tab the user sees (its user-visible hint is set) and that has a list
                // gets scrolled, so hidden pager tabs do not move.
                if (tab.getUserVisibleHint() && tab.getView() != null && tab.getView().findViewById(R.id.list) != null) {
                    tab.getView().findViewById(R.id.list).scrollBy(0, 300);
                }
            }
        }
        // A last 15 s wait. On failure the message lists every text on screen, to show where the
        // search ended.
        assertTrue("no card " + name + ": " + Screen.texts(activity), Screen.waitUntil(15000, () -> Screen.find(root, name) != null));
        View view = Screen.find(root, name);
        // findViewById searches a view and its descendants, so the climb stops at the first
        // ancestor whose subtree holds the tap overlay, which is the card itself.
        while (view.findViewById(R.id.tap) == null) {
            view = (View) view.getParent();
        }
        // Clicks the overlay rather than the text, because the overlay is the view that takes the
        // card's taps.
        view.findViewById(R.id.tap).performClick();
    }

    /** Taps the card at the index in the row under the header (cards of pictures only, with no name shown). */
    static void tapCard(MainActivity activity, String header, int index) throws Exception {
        View root = activity.getWindow().getDecorView();
        assertTrue("no " + header + ": " + Screen.texts(activity), Screen.waitUntil(15000, () -> Screen.find(root, header) != null));
        View cell = Screen.find(root, header);
        // Climbs from the header text to the direct child of the page's RecyclerView, which is the
        // header's cell.
        while (!(cell.getParent() instanceof RecyclerView)) {
            cell = (View) cell.getParent();
        }
        ViewGroup list = (ViewGroup) cell.getParent();
        // The row of pictures is taken to be the next sibling of the header cell in that list.
        ViewGroup row = (ViewGroup) list.getChildAt(list.indexOfChild(cell) + 1);
        // Descends through first children until it reaches the inner RecyclerView that holds the
        // picture cards.
        while (!(row instanceof RecyclerView)) {
            row = (ViewGroup) row.getChildAt(0);
        }
        // The index counts laid-out children, not adapter positions, so only cards already bound
        // on screen can be reached.
        row.getChildAt(index).findViewById(R.id.tap).performClick();
    }

    /** Opens the file page of the card (name, or header/index) on the home tab, waiting for the loaded page. */
    static FileFragment open(MainActivity activity, String tab, String name) throws Exception {
        // With a null tab, the tab left showing by the previous step is used.
        if (tab != null) {
            Screen.tap(activity, tab);
        }
        // For example, "Popular Wallpapers/2" splits into the header "Popular Wallpapers" and
        // index 2. A card whose name contains a slash cannot be opened by name.
        if (name.contains("/")) {
            tapCard(activity, name.split("/")[0], Integer.parseInt(name.split("/")[1]));
        } else {
            tapCard(activity, name);
        }
        // The page counts as loaded only when all three hold: FileFragment is current, its
        // galleryFile has a description, and the "Description" label shows.
        assertTrue(name + ": " + Screen.texts(activity), Screen.waitUntil(15000, () -> Screen.page(activity) instanceof FileFragment
                && ((FileFragment) Screen.page(activity)).galleryFile.description != null && Screen.texts(activity).contains("Description")));
        return (FileFragment) Screen.page(activity);
    }

    /** The texts of the file page from top to bottom, scrolling its list as a person does. */
    static List<String> scrolledTexts(MainActivity activity) throws Exception {
        // Reads only the page's own list, so toolbar texts are left out.
        RecyclerView list = Screen.page(activity).getView().findViewById(R.id.list);
        // Each screenful is appended to a copy of the first one. Texts seen in overlapping scrolls
        // therefore repeat, and indexOf returns their first position.
        List<String> texts = new ArrayList<>(Screen.texts(list));
        // At most 30 steps of 300 px, about 9000 px in all, and it stops early once the list
        // cannot scroll further down.
        for (int i = 0; i < 30 && list.canScrollVertically(1); i++) {
            list.scrollBy(0, 300);
            // A condition that is always false turns waitUntil into a fixed 60 ms pause, so the
            // list can bind the rows it has just revealed.
            Screen.waitUntil(60, () -> false);
            texts.addAll(Screen.texts(list));
        }
        return texts;
    }

    static void back(MainActivity activity) throws Exception {
        activity.onBackPressed();
        // A 300 ms pause lets the fragment transition settle before the next tap.
        Screen.waitUntil(300, () -> false);
    }

    static void setOnline(boolean online) {
        // Sets the connectivity shadow's active network: a connected Wi-Fi network when online, or
        // null so that no network is active.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Returns true only if the id is found in the subtree and isShown is true, meaning the view
     * and all its ancestors are visible.
     */
    static boolean shown(View root, int id) {
        View view = root.findViewById(id);
        return view != null && view.isShown();
    }

    /** JOBS 8: cards open their file pages with the preview of their kind, info, details, related files and collections, manga volumes. */
    @Test
    public void cardOpensFilePage() throws Exception {
        MainActivity activity = Screen.launchHome();
        FileFragment page = open(activity, null, "Sky Weather");
        // Sky Weather's preview strip holds two children. previewOpensFullScreen taps the second
        // of them.
        assertEquals(2, ((ViewGroup) page.getView().findViewById(R.id.scroll_preview)).getChildCount());
        List<String> texts = scrolledTexts(activity);
        for (String text : new String[]{"Sky Weather", "APK", "FREE", "Download", "Sky Weather: weather, sky", "examplesite", "Tools",
                "Related files", "Pocket Notes", "Tiny Calc", "Related collections", "Starter Apps"}) {
            assertTrue(text + " in " + texts, texts.contains(text));
        }
        back(activity);

        open(activity, "Ringtones", "Morning Bell");
        assertTrue(shown(activity.getWindow().getDecorView(), R.id.ringtones_media));
        back(activity);

        open(activity, "Media", "Waves Loop");
        assertTrue(shown(activity.getWindow().getDecorView(), R.id.video_media));
        back(activity);

        open(activity, "Books", "Sea Knight");
        texts = scrolledTexts(activity);
        // Newest first, the latest volume open.
        assertTrue(texts.toString(), -1 < texts.indexOf("Volume 2") && texts.indexOf("Volume 2") < texts.indexOf("Chapter 3") && texts.indexOf("Chapter 3") < texts.indexOf("Volume 1"));
        back(activity);

        // Index 0 of the row under the "Popular Wallpapers" header.
        open(activity, "Wallpapers", "Popular Wallpapers/0");
        assertTrue(shown(activity.getWindow().getDecorView(), R.id.logo) && shown(activity.getWindow().getDecorView(), R.id.preview));
        back(activity);

        // No tab is given, so the row is found on whatever tab shows after back, here Wallpapers,
        // and index 2 is used.
        open(activity, null, "Popular Wallpapers/2");
        assertTrue(Screen.texts(activity).contains("Play GIF"));
        back(activity);

        // Taps the card labelled Fonts first. open, given no tab, then looks for Round Sans on the
        // screen that follows.
        tapCard(activity, "Fonts");
        open(activity, null, "Round Sans");
        // The font page shows the preview image without the logo, the reverse of the wallpaper
        // check above.
        assertTrue(shown(activity.getWindow().getDecorView(), R.id.preview_img) && !shown(activity.getWindow().getDecorView(), R.id.logo));
    }

    /** JOBS 8: a premium-locked card offers premium to who is not premium; closed unpaid, its page does not open. */
    @Test
    public void premiumFileStaysLocked() throws Exception {
        MainActivity activity = Screen.launchHome();
        tapCard(activity, "Photo Frame Pro");
        // A one-element array lets the lambda store the dialog it finds, because captured locals
        // must be effectively final.
        PremiumDialog[] dialog = new PremiumDialog[1];
        // The assignment inside anyMatch always gives a non-null value after the instanceof check,
        // so it only records the dialog and never filters anything out.
        assertTrue(Screen.waitUntil(5000, () -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof PremiumDialog && (dialog[0] = (PremiumDialog) f) != null)));
        // Sends a back key press to the dialog's window, as a hardware back press would.
        dialog[0].getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The positive button is pressed on the dialog that follows. The 2 s wait retries until
        // one is on screen.
        assertTrue(Screen.waitUntil(2000, () -> Screen.answerDialog(DialogInterface.BUTTON_POSITIVE)));
        // Waits until the premium dialog fragment has been removed.
        assertTrue(Screen.waitUntil(2000, () -> !dialog[0].isAdded()));
        // A fixed pause, so any page change would have taken place before the check.
        Screen.waitUntil(500, () -> false);
        assertTrue(Screen.page(activity) instanceof SectionPagerFragment);
    }

    /** JOBS 8: offline or with the server failing, the page says so and Retry loads it once the server answers. */
    @Test
    public void filePageErrors() throws Exception {
        MainActivity activity = Screen.launchHome();
        // Saved so the test can build a failing URL from it and restoreServer can reset it.
        server = System.getProperty("mobile9.server");
        setOnline(false);
        tapCard(activity, "Pocket Notes");
        assertTrue(Screen.texts(activity).toString(), Screen.waitUntil(5000, () -> Screen.texts(activity).contains("No internet connection")));
        setOnline(true);
        // Appending "/down" sends the retry to a path where the server fails, giving an error
        // other than offline.
        System.setProperty("mobile9.server", server + "/down");
        Screen.tap(activity, "Try again");
        assertTrue(Screen.texts(activity).toString(), Screen.waitUntil(5000, () -> Screen.texts(activity).contains("Connection problem")));
        // Restores the working server before the last retry, which must then load the page's
        // details.
        System.setProperty("mobile9.server", server);
        Screen.tap(activity, "Try again");
        assertTrue(Screen.waitUntil(5000, () -> Screen.texts(activity).contains("Pocket Notes: notes, tools")));
    }

    /** JOBS 9: the preview opens the swipeable full-screen images; close and a vertical fling close it. */
    @Test
    public void previewOpensFullScreen() throws Exception {
        MainActivity activity = Screen.launchHome();
        FileFragment page = open(activity, null, "Sky Weather");
        ViewGroup previews = page.getView().findViewById(R.id.scroll_preview);
        // Opening from the second image should start the pager on item 1.
        previews.getChildAt(1).findViewById(R.id.image).performClick();
        // Robolectric records started activities without launching them, so the intent is pulled
        // out and passed to a controller by hand.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), intent.getComponent().getClassName());
        try (ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class, intent).setup()) {
            PreviewActivity preview = controller.get();
            ViewPager pager = preview.findViewById(R.id.pager);
            // The pager fills asynchronously, and its two pages match the two preview images.
            assertTrue(Screen.waitUntil(5000, () -> pager.getAdapter().getCount() == 2));
            assertEquals(1, pager.getCurrentItem());
            preview.findViewById(R.id.close).performClick();
            assertTrue(preview.isFinishing());
        }
        // A new activity from the same intent, used for the gesture case.
        try (ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class, intent).setup()) {
            PreviewActivity preview = controller.get();
            ViewPager pager = preview.findViewById(R.id.pager);
            // All four events share down time t and are 20 ms apart. Y goes from 600 to 150 at a
            // fixed x of 200, so the gesture is a purely vertical 450 px move over 60 ms.
            long t = SystemClock.uptimeMillis();
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 600, 0));
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 450, 0));
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 200, 300, 0));
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 200, 150, 0));
            // The activity finishes without the close button being tapped, so the fling alone
            // closed it.
            assertTrue(preview.isFinishing());
        }
    }

    /** JOBS 10: share starts the chooser with the name and share link; a status shares its text. */
    @Test
    public void shareStartsChooser() throws Exception {
        MainActivity activity = Screen.launchHome();
        open(activity, null, "Sky Weather");
        activity.findViewById(R.id.share).performClick();
        // The chooser wraps the real share intent in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The name and the share link, separated by a newline.
        assertEquals("Sky Weather\nhttp://gallery.example/f/102/", send.getStringExtra(Intent.EXTRA_TEXT));
        back(activity);
        // A sticker status shares only its text, with no name or link.
        open(activity, "Stickers", "Good Morning");
        activity.findViewById(R.id.share).performClick();
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Good morning! Have a bright day.", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Hands the services the app started to DownloadService, as the system does, and waits for the downloads to end. */
    static void runService(ServiceController<DownloadService> service) throws Exception {
        Intent intent;
        // Drains every started-service intent in order. Each one is popped, so a later call never
        // replays it.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Every command uses flags 0 and start id 1.
            service.withIntent(intent).startCommand(0, 1);
        }
        // DownloadService.getDownloadInfos empties once no download is running. The 300 ms
        // afterwards lets the toast and page update.
        assertTrue(Screen.waitUntil(10000, () -> DownloadService.getDownloadInfos().isEmpty()));
        Screen.waitUntil(300, () -> false);
    }

    static DownloadTable row(String fileId) {
        // Sugar ORM query on the file_id column, returning the first matching row.
        return Select.from(DownloadTable.class).where(Condition.prop("file_id").eq(fileId)).first();
    }

    /** JOBS 11: downloads show progress, end on disk (unzipped packages) with a done row, a toast and the family's action; a cancel confirmed stops one; store apps open the store. */
    @Test
    public void downloadFiles() throws Exception {
        MainActivity activity = Screen.launchHome();
        // One controller is created up front and reused for every command in the test.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
        open(activity, null, "Sky Weather");
        Screen.tap(activity, "Download");
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.example.sky_weather", String.valueOf(store.getData()));
        back(activity);

        FileFragment page = open(activity, "Wallpapers", "Popular Wallpapers/0");
        Screen.tap(activity, "Download");
        // Read right after the tap, before the service runs, while the button shows the connecting
        // state.
        assertTrue(Screen.texts(activity).toString(), Screen.texts(activity).contains("Connecting…"));
        runService(service);
        assertEquals("Download completed", ShadowToast.getTextOfLatestToast());
        // The file lands under the family folder, named by its file id.
        assertTrue(new File(FileManager.getStorageDir(), "wallpapers/201.png").isFile());
        // Status 3 is expected for a finished download. The other tests expect -1 after a failure
        // and -2 after a cancel.
        assertEquals(3, row("201").getStatus());
        // A finished wallpaper offers its family's action, Set.
        assertTrue(Screen.texts(activity).toString(), Screen.texts(activity).contains("Set"));
        back(activity);

        page = open(activity, "Stickers", "Happy Cats");
        Screen.tap(activity, "Download");
        runService(service);
        // The sticker pack unzips to four files, counted from the paths rebuilt out of the row's
        // unzipped list.
        assertEquals(4, FileManager.getUnzippedFilePaths(page.galleryFile, row("451").getUnzippedFiles()).size());
        assertEquals(3, row("451").getStatus());
        assertTrue(Screen.texts(activity).toString(), Screen.texts(activity).contains("Send"));
        back(activity);

        // A host that sends 1000 bytes slowly, the rest at once when the test says, so the cancel comes mid-download.
        CountDownLatch rest = new CountDownLatch(1);
        // Port 0 lets the system pick a free port. The backlog is 1 and the socket binds to
        // loopback only, since only one request is expected.
        ServerSocket host = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket socket = host.accept()) {
                // Reads request lines up to the blank line that ends the HTTP headers, then
                // discards them.
                new BufferedReader(new InputStreamReader(socket.getInputStream())).lines().filter(String::isEmpty).findFirst();
                // The headers promise 1000 bytes, so the client waits for all of them.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n".getBytes());
                int sent = 0;
                // Writes one zero byte every 200 ms until the latch is released, and at most 999
                // bytes so at least one is left. If the latch opens after 7 bytes, the final write
                // sends 993, for exactly 1000 in total.
                for (; sent < 999 && !rest.await(200, TimeUnit.MILLISECONDS); sent++) {
                    socket.getOutputStream().write(0);
                }
                socket.getOutputStream().write(new byte[1000 - sent]);
            } catch (Exception e) {
                // Errors are only printed, and the thread ends without failing the test.
                e.printStackTrace();
            }
        }).start();
        // Saved because the property is pointed at the local host below.
        server = System.getProperty("mobile9.server");
        page = open(activity, null, "Emoji Pack");
        Screen.tap(activity, "Download");
        // Set after the tap but before the command reaches the service, so the download request
        // goes to the slow socket.
        System.setProperty("mobile9.server", "http://127.0.0.1:" + host.getLocalPort());
        // Hands over just the one intent, without draining, so the test can act while the download
        // is still running.
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 1);
        // At one byte every 200 ms, 5 s yields about 25 of 1000 bytes, so the page still reads 0%.
        assertTrue(Screen.texts(activity).toString(), Screen.waitUntil(5000, () -> Screen.texts(activity).contains("0%")));
        page.getView().findViewById(R.id.cancel).performClick();
        Screen.waitUntil(300, () -> false);
        // The cancel asks for confirmation, and the positive answer confirms it.
        assertTrue(Screen.answerDialog(DialogInterface.BUTTON_POSITIVE));
        // Cleared so the null check at the end proves no toast followed the cancel.
        ShadowToast.reset();
        // The confirmed cancel started another service command, which is handed over before the
        // bytes are released.
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 1);
        // Releasing the rest lets the socket finish, so the service is not left waiting on the
        // connection.
        rest.countDown();
        runService(service);
        host.close();
        // A canceled download is recorded as -2, with no completion toast, and the button is back
        // to Download.
        assertEquals(-2, row("452").getStatus());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertTrue(Screen.texts(activity).contains("Download"));
    }

    /** JOBS 11: with the server unreachable or failing, the download says it failed and the button stays Download. */
    @Test
    public void downloadFails() throws Exception {
        MainActivity activity = Screen.launchHome();
        server = System.getProperty("mobile9.server");
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
        open(activity, "Wallpapers", "Popular Wallpapers/1");
        // Two failures: port 1 on loopback, which normally has nothing listening, and the server's
        // failing /down path.
        for (String base : new String[]{"http://127.0.0.1:1", server + "/down"}) {
            System.setProperty("mobile9.server", base);
            Screen.tap(activity, "Download");
            runService(service);
            assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
            // A failed download is recorded as -1 and leaves no file on disk.
            assertEquals(-1, row("202").getStatus());
            assertFalse(new File(FileManager.getStorageDir(), "wallpapers/202.png").exists());
            assertTrue(Screen.texts(activity).contains("Download"));
            // Cleared so the second round's toast check cannot see the first round's toast.
            ShadowToast.reset();
        }
    }
}
