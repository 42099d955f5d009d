/*
 * Robolectric tests for the downloads manager page and for the intents that land in MainActivity:
 * download notifications, m9deco deep links, install-referrer broadcasts and push extras. File
 * data comes from the server Screen.server() points at, through file(id). Download rows are either
 * written directly by record or created by Downloader.download. runService plays the system's part
 * by handing each started DownloadService intent to one controller kept in the service field.
 * press, drawer, menu and choose drive views and dialogs, while waitFor and shows poll until the
 * expected fragment and text appear together. After each test the Downloader's listener and state
 * are cleared.
 */
package mobile9.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.mobile9.cronus.R;
import com.orm.SugarRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.List;

import mobile9.Screen;
import mobile9.activity.MainActivity;
import mobile9.backend.LinksBackend;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryFile;
import mobile9.common.Downloader;
import mobile9.common.FileManager;
import mobile9.core.App;
import mobile9.database.DownloadTable;
import mobile9.fragment.DownloadFragment;
import mobile9.fragment.FileFragment;
import mobile9.fragment.GalleryFragment;
import mobile9.fragment.SectionPagerFragment;
import mobile9.service.DownloadService;

/** JOBS 27, 33-36: the downloads manager, and the ways into the app from notifications, links and the store. */
@RunWith(RobolectricTestRunner.class)
public class LaunchRoutesTest {

    /**
     * Built lazily by runService from the first DownloadService intent, then reused. JUnit makes a
     * new test instance per test, so it starts as null each time.
     */
    private ServiceController<DownloadService> service;

    /** Ringtone pages play their preview: the system player is told its length. */
    @Before
    public void player() {
        // Every MediaPlayer data source reports a duration of 2000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @After
    public void resetDownloader() {
        // Clears the listener and the Downloader state so one test's downloads do not reach the
        // next.
        Downloader.setListener(null);
        Downloader.reset();
    }

    /** The file of the next download the app asked DownloadService for, or null. */
    private static GalleryFile nextDownload() {
        Intent intent;
        // Intents of other actions are consumed and dropped. The first ACTION_DOWNLOAD intent
        // wins, and null means none was started.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (DownloadService.ACTION_DOWNLOAD.equals(intent.getAction())) {
                // The "file_info" extra carries the file as JSON, which Gson turns back into a
                // GalleryFile.
                return App.getGson().fromJson(intent.getStringExtra("file_info"), GalleryFile.class);
            }
        }
        return null;
    }

    /** The file the stand-in serves for the id, as the app reads it. */
    private static GalleryFile file(int id) throws Exception {
        // The same /f/<id>/ path the app requests, so the tests handle the same file data the app
        // shows.
        URL url = new URL(Screen.server().baseUrl() + "/f/" + id + "/");
        try (InputStreamReader reader = new InputStreamReader(url.openStream(), "UTF-8")) {
            // The body is parsed as a JsonObject first, then only its "file" member becomes the
            // GalleryFile.
            return App.getGson().fromJson(App.getGson().fromJson(reader, JsonObject.class).get("file"), GalleryFile.class);
        }
    }

    /** A download row as DownloadService records one (failed -1, running 1). */
    private static void record(GalleryFile file, int status) {
        DownloadTable table = new DownloadTable();
        table.setFileId(file.getFileId());
        table.setFamilyId(file.getFamilyId());
        table.setJsonData(App.getGson().toJson(file, GalleryFile.class));
        table.setStatus(status);
        // Seconds since the epoch, cast to int. Later timestamps mark newer rows.
        table.setTimestamp((int) (System.currentTimeMillis() / 1000));
        table.save();
    }

    private static DownloadTable row(GalleryFile file) {
        // The file id is bound as the query argument. The result is null when no row exists, which
        // lets tests assert deletion.
        List<DownloadTable> rows = SugarRecord.find(DownloadTable.class, "file_id = ?", file.getFileId());
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Runs the DownloadService commands the app started, as the system would, until its downloads end. */
    private void runService() throws Exception {
        // Waits first, so services started by the previous tap are recorded before the queue is
        // drained.
        Screen.waitUntil(300, () -> false);
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Started services other than DownloadService are consumed and skipped.
            if (!intent.getComponent().getClassName().equals(DownloadService.class.getName())) {
                continue;
            }
            if (service == null) {
                // create runs only once, on the first download intent. Later intents reuse the
                // same service.
                service = Robolectric.buildService(DownloadService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        // Unlike the FilePageTest version, the empty-list wait is not asserted. A further 500 ms
        // lets the list react.
        Screen.waitUntil(10000, () -> DownloadService.getDownloadInfos().isEmpty());
        Screen.waitUntil(500, () -> false);
    }

    /** Taps (or long-presses) the row showing the text: its view, or the full-size tap view laid under it. */
    private static void press(MainActivity activity, String text, boolean longPress) throws Exception {
        View root = activity.getWindow().getDecorView();
        // On failure the message lists every text on screen.
        if (!Screen.waitUntil(10000, () -> Screen.find(root, text) != null)) {
            fail("no \"" + text + "\" on screen: " + Screen.texts(activity));
        }
        View view = Screen.find(root, text);
        // Climbs until it reaches a clickable view. At each level, if the parent's first child is
        // clickable and exactly the parent's size, it is the tap layer under the row and is used
        // instead.
        while (!view.isClickable()) {
            ViewGroup parent = (ViewGroup) view.getParent();
            View under = parent.getChildAt(0);
            if (under.isClickable() && under.getWidth() == parent.getWidth() && under.getHeight() == parent.getHeight()) {
                view = under;
                break;
            }
            view = parent;
        }
        if (longPress) {
            view.performLongClick();
        } else {
            view.performClick();
        }
        // Settles before the next step, so dialogs or pages opened by the press are in place.
        Screen.waitUntil(300, () -> false);
    }

    /** Opens the drawer with the toolbar's menu button and picks the item; the drawer slides as its frames are drawn. */
    private static void drawer(MainActivity activity, String item) throws Exception {
        DrawerLayout layout = activity.drawerLayout;
        // Each ImageButton child of the toolbar is clicked, and the menu button is among them.
        for (int i = 0; i < activity.toolbar.getChildCount(); i++) {
            if (activity.toolbar.getChildAt(i) instanceof ImageButton) {
                activity.toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(Screen.waitUntil(3000, () -> {
            // computeScroll advances the drawer's slide on each poll, in place of frame drawing.
            layout.computeScroll();
            return layout.isDrawerOpen(GravityCompat.START);
        }));
        press(activity, item, false);
        // The closing wait is not asserted. It only gives the drawer time to slide away.
        Screen.waitUntil(3000, () -> {
            layout.computeScroll();
            return !layout.isDrawerVisible(GravityCompat.START);
        });
    }

    /** The labels of the list dialog on screen. */
    private static String menu() {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each label is followed by '|', so three items give "Set as wallpaper|View|Delete|".
            labels.append(list.getAdapter().getItem(i)).append('|');
        }
        return labels.toString();
    }

    private static void choose(String label) throws Exception {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // Clicks by position with a null view and the position as the id, which is enough
                // for the dialog's item listener.
                list.performItemClick(null, i, i);
                Screen.waitUntil(300, () -> false);
                return;
            }
        }
        // The failure message lists the labels that were offered.
        fail(label + " not in " + menu());
    }

    private static boolean shows(MainActivity activity, Class<?> page, String text) {
        // True only when the current page is of the given class and the text is on screen.
        return page.isInstance(Screen.page(activity)) && Screen.texts(activity).contains(text);
    }

    /** Waits for the page showing the text. */
    private static void waitFor(MainActivity activity, Class<?> page, String text) throws Exception {
        if (!Screen.waitUntil(30000, () -> shows(activity, page, text))) {
            fail("no " + page.getSimpleName() + " with \"" + text + "\": " + Screen.page(activity) + " " + Screen.texts(activity));
        }
    }

    /** Starts the next launch as a fresh process does: through the splash, which loads the links again. */
    private static void freshProcess() throws Exception {
        // Uses reflection to null the static LinksBackend.links, so the next launch has to load
        // the links again.
        Field links = LinksBackend.class.getDeclaredField("links");
        links.setAccessible(true);
        links.set(null, null);
        Downloader.reset();
    }

    @Test
    public void downloadsManager() throws Exception {
        // Keeps the controller, so the test can later pause and resume the activity.
        ActivityController<MainActivity> controller = Screen.launch(null);
        MainActivity activity = controller.get();
        assertTrue(Screen.waitUntil(30000, () -> Screen.page(activity) instanceof SectionPagerFragment));
        drawer(activity, "Downloads");
        assertTrue(Screen.texts(activity).toString(), Screen.waitUntil(5000, () -> shows(activity, DownloadFragment.class, "No downloads yet.")));

        // Two wallpapers and a ringtone come through the app's own Downloader; two more failed, one is still running.
        GalleryFile blue = file(201), night = file(202), hills = file(203), sunset = file(204), snow = file(206);
        Downloader.download(blue);
        Downloader.download(night);
        // Three real downloads run to completion through the service.
        Downloader.download(file(301));
        runService();
        // These rows are written directly with no service work behind them: two failed and one
        // running.
        record(hills, -1);
        record(sunset, -1);
        record(snow, 1);
        // Leaving and reopening Downloads rebuilds the list with the rows just written.
        drawer(activity, "Home");
        drawer(activity, "Downloads");
        // The wallpaper count of 5 is the two finished downloads plus the three written rows.
        assertTrue(Screen.waitUntil(5000, () -> Screen.texts(activity).containsAll(List.of("Ringtones", "1 files", "Wallpapers", "5 files"))));

        // A finished file opens its family's menu.
        press(activity, "Ringtones", false);
        press(activity, "Morning Bell", false);
        // Only the first and last entries are fixed for the ringtone menu.
        assertTrue(menu(), menu().startsWith("Set as ringtone|") && menu().endsWith("|Delete|"));
        ShadowDialog.getLatestDialog().dismiss();
        // Back from the ringtone list to the family list.
        activity.onBackPressed();
        press(activity, "Wallpapers", false);
        press(activity, "Blue Lagoon", false);
        assertEquals("Set as wallpaper|View|Delete|", menu());
        ShadowDialog.getLatestDialog().dismiss();
        controller.pause().resume(); // briefly covered: the list still hears of its downloads

        // A failed download is retried, or taken off the list; a running one is stopped.
        press(activity, "Green Hills", false);
        // Retrying the failed row runs a full download, so the row becomes 3 and the file exists.
        choose("Try again");
        runService();
        assertEquals(3, row(hills).getStatus());
        assertTrue(FileManager.getLocalFile(hills).exists());
        press(activity, "Red Sunset", false);
        // The failed row's "Stop download" entry takes it off the list.
        choose("Stop download");
        runService();
        press(activity, "Snow Peak", false);
        // Tapping the running row asks for confirmation directly rather than opening a menu.
        assertTrue(Screen.answerDialog(DialogInterface.BUTTON_POSITIVE));
        runService();
        assertEquals(-2, row(sunset).getStatus());
        assertEquals(-2, row(snow).getStatus());
        // Both rows and their failure text must leave the list.
        assertTrue(Screen.waitUntil(5000, () -> !Screen.texts(activity).contains("Red Sunset") && !Screen.texts(activity).contains("Snow Peak")
                && !Screen.texts(activity).contains("Download failed")));

        // A long press selects; delete, once confirmed, removes the files and their rows.
        press(activity, "Night City", true);
        press(activity, "Blue Lagoon", false);
        // The delete action exists only while rows are selected.
        View delete = activity.getWindow().getDecorView().findViewById(R.id.delete);
        assertNotNull(delete);
        delete.performClick();
        Screen.waitUntil(300, () -> false);
        assertTrue(Screen.answerDialog(DialogInterface.BUTTON_POSITIVE));
        assertTrue(Screen.waitUntil(5000, () -> row(blue) == null && row(night) == null && !Screen.texts(activity).contains("Night City")));
        assertFalse(FileManager.getLocalFile(blue).exists() || FileManager.getLocalFile(night).exists());
        // The unselected Green Hills survives the delete.
        assertTrue(Screen.texts(activity).contains("Green Hills"));
    }

    /** A long list scrolled in selection mode: recycled rows show neither another row's check nor another download's progress. */
    @Test
    public void scrolledDownloadRowsKeepTheirOwnState() throws Exception {
        MainActivity activity = Screen.launchHome();
        // A running wallpaper at the top of twenty failed ones, more than a screen holds.
        for (int i = 1; i <= 20; i++) {
            GalleryFile copy = file(201);
            copy.id = 9000 + i;
            copy.name = "Wall " + i;
            record(copy, -1);
        }
        GalleryFile running = file(206);
        record(running, 1);
        DownloadTable top = row(running);
        // One second newer than the copies, so the running row sorts to the top.
        top.setTimestamp(top.getTimestamp() + 1);
        top.save();
        drawer(activity, "Downloads");
        press(activity, "Wallpapers", false);
        RecyclerView list = Screen.page(activity).getView().findViewById(R.id.list);
        assertTrue(Screen.waitUntil(5000, () -> Screen.texts(list).contains("Snow Peak")));
        // Long-presses the second laid-out row, which turns its checkbox on.
        list.getChildAt(1).findViewById(R.id.tap).performLongClick();
        assertTrue(Screen.waitUntil(3000, () -> ((CheckBox) list.getChildAt(1).findViewById(R.id.checkbox)).isChecked()));

        // Scrolls in 50 px steps, at most 60 of them (3000 px), until the first visible position
        // is 4 or more. By then the checked row and the running row are off screen and their views
        // can be reused.
        for (int i = 0; i < 60 && ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() < 4; i++) {
            list.scrollBy(0, 50);
            Screen.waitUntil(40, () -> false);
        }
        // Reports 50 of 100 for the running file, which would read 50% on its row.
        Downloader.onProgress(running, 50, 100);
        // No row on screen may show the check or 50%, because both belong to rows scrolled away.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            CheckBox box = row.findViewById(R.id.checkbox);
            assertFalse(box != null && box.isChecked());
            assertFalse(Screen.texts(row).toString(), Screen.texts(row).toString().contains("50%"));
        }
        // Back at the top, position 1 must still be checked.
        list.scrollToPosition(0);
        assertTrue(Screen.waitUntil(3000, () -> list.findViewHolderForAdapterPosition(1) != null
                && ((CheckBox) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.checkbox)).isChecked()));
    }

    @Test
    public void downloadNotificationOpensFileOrDownloads() throws Exception {
        ActivityController<MainActivity> controller = Screen.launch(null);
        MainActivity activity = controller.get();
        assertTrue(Screen.waitUntil(30000, () -> Screen.page(activity) instanceof SectionPagerFragment));
        GalleryFile blue = file(201), piano = file(302);
        Downloader.download(blue);
        Downloader.download(piano);
        runService();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Download notifications are looked up by the hash code of the file id string.
        Notification blueNotification = shadowOf(manager).getNotification(blue.getFileId().hashCode());
        Notification pianoNotification = shadowOf(manager).getNotification(piano.getFileId().hashCode());

        // The notification's saved intent is delivered to the running activity, as tapping it
        // would do.
        controller.newIntent(shadowOf(blueNotification.contentIntent).getSavedIntent());
        waitFor(activity, FileFragment.class, "Blue Lagoon");
        controller.newIntent(shadowOf(pianoNotification.contentIntent).getSavedIntent());
        waitFor(activity, FileFragment.class, "Soft Piano");
        // The same file's notification again leaves its page as it is.
        Object page = Screen.page(activity);
        controller.newIntent(shadowOf(pianoNotification.contentIntent).getSavedIntent());
        Screen.waitUntil(500, () -> false);
        assertTrue(page == Screen.page(activity));

        // Without the file, the downloads page opens.
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("from_progress_notif", true));
        assertTrue(Screen.waitUntil(5000, () -> shows(activity, DownloadFragment.class, "Wallpapers") && Screen.texts(activity).contains("Ringtones")));
    }

    @Test
    public void deepLinkOpensFileAndDownloads() throws Exception {
        // Cleared before launch, because no earlier reset runs before the first test step.
        Downloader.reset();
        ActivityController<MainActivity> controller = Screen.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("m9deco://file?fid=204&op=dl")));
        MainActivity activity = controller.get();
        waitFor(activity, FileFragment.class, "Red Sunset");
        // Gives the page time to request the op=dl download before the queue is read.
        Screen.waitUntil(1000, () -> false);
        // nextDownload pops the intent, so it is not counted again later.
        assertEquals("204", nextDownload().getFileId());
        activity.onBackPressed();
        assertTrue(Screen.waitUntil(10000, () -> Screen.page(activity) instanceof SectionPagerFragment));
        assertFalse(activity.getIntent().hasExtra("has_launched"));

        // The asf parameter has no op=dl, so the page opens without a download.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("m9deco://file?asf=152")));
        waitFor(activity, FileFragment.class, "Block Puzzle");
        assertNull(nextDownload());
        activity.onBackPressed();
        assertTrue(Screen.waitUntil(10000, () -> Screen.page(activity) instanceof SectionPagerFragment));

        // A link without a file opens nothing.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("m9deco://file?op=dl")));
        Screen.waitUntil(500, () -> false);
        // The home pager stays current.
        assertTrue(Screen.page(activity) instanceof SectionPagerFragment);
    }

    @Test
    public void installReferrerOpensReferredFileOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent referral = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(context.getPackageName());
        // A broadcast without the referrer extra stores nothing.
        context.sendBroadcast(referral);
        Screen.waitUntil(200, () -> false);
        assertNull(PreferenceManager.getDefaultSharedPreferences(context).getString("referrer", null));
        // The extra is URL-encoded, %3D for '=' and %26 for '&', and it is stored decoded.
        context.sendBroadcast(referral.putExtra("referrer", "utm_source%3Dstore%26fid%3D203%26op%3Ddl"));
        Screen.waitUntil(200, () -> false);
        assertEquals("utm_source=store&fid=203&op=dl", PreferenceManager.getDefaultSharedPreferences(context).getString("referrer", null));

        // The next launch goes through loading the links again, which reads the stored referral,
        // opens file 203 and downloads it.
        freshProcess();
        MainActivity activity = Screen.launch(null).get();
        waitFor(activity, FileFragment.class, "Green Hills");
        Screen.waitUntil(1000, () -> false);
        runService();
        assertEquals(3, row(file(203)).getStatus());

        // A second fresh launch reaches home, so the stored referral opened its file only once.
        freshProcess();
        MainActivity next = Screen.launch(null).get();
        assertTrue(Screen.waitUntil(30000, () -> Screen.page(next) instanceof SectionPagerFragment));

        // An app's referral opens its page, and without op=dl downloads nothing.
        context.sendBroadcast(referral.putExtra("referrer", "asf%3D152"));
        freshProcess();
        MainActivity third = Screen.launch(null).get();
        waitFor(third, FileFragment.class, "Block Puzzle");
        Screen.waitUntil(1000, () -> false);
        assertNull(nextDownload());
    }

    @Test
    public void pushOpensFileOrCollection() throws Exception {
        // The file is serialized through the File type, and the push extra carries a notification
        // id.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("from_push_notif", true)
                .putExtra("file_info", App.getGson().toJson(file(302), File.class)).putExtra("one_signal_notification_id", "n-302");
        ActivityController<MainActivity> controller = Screen.launch(push);
        MainActivity activity = controller.get();
        waitFor(activity, FileFragment.class, "Soft Piano");
        // The open went to PushNotification.trackOpened, which took the id.
        assertFalse(activity.getIntent().hasExtra("one_signal_notification_id"));

        // A collection given as JSON opens its gallery. Tiny Calc is one of its files.
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("from_push_notif", true)
                .putExtra("collection_info", "{\"id\":3,\"name\":\"Starter Apps\",\"family\":\"apps\"}"));
        waitFor(activity, GalleryFragment.class, "Tiny Calc");
    }
}
