/*
 * Robolectric tests that act as a user of MainActivity: open a file page from a link, download the
 * file, then press the page's action button or pick the file from the drawer's Downloads list, and
 * check what the system received (started activities, broadcasts, clipboard, media inserts,
 * settings, wallpapers). The first download launches one activity controller, and every later link
 * reaches that same activity through newIntent. Every wait goes through await, which also feeds
 * service start requests to one lazily built DownloadService, so downloads progress only while a
 * test is waiting. started() drains the queue of started activities, so each check sees only what
 * began after the previous drain.
 */
package mobile9.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile9.cronus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Callable;

import mobile9.Screen;
import mobile9.activity.MainActivity;
import mobile9.adapter.AppAdapter;
import mobile9.common.AudioPlayer;
import mobile9.common.ScreenSize;
import mobile9.dialog.IconDialog;
import mobile9.dialog.SendDialog;
import mobile9.fragment.DownloadFragment;
import mobile9.fragment.FileFragment;
import mobile9.fragment.IconFragment;
import mobile9.fragment.SectionPagerFragment;
import mobile9.fragment.StickerFragment;
import mobile9.service.DownloadService;

/**
 * JOBS 12 to 21: what each kind of downloaded file does, from the file page's button after the
 * download (file page reached by a link) or from the downloads menu.
 */
@RunWith(RobolectricTestRunner.class)
public class FileActionsTest {

    /**
     * Compared exactly against intent.getType() in assertView, so the app must set this type and
     * not merely a matching data path.
     */
    private static final String APK = "application/vnd.android.package-archive";

    /**
     * Null until the first download in a test; from then on every link goes to this activity
     * rather than a new one.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Built from the first DownloadService start request and then reused; startId goes up by one
     * for each request, so the first onStartCommand gets 1.
     */
    private ServiceController<DownloadService> service;
    private int startId;

    @Test
    @Config(shadows = WallpaperShadow.class)
    public void wallpaperIsSetFromPageAndDownloads() throws Exception {
        // The list is static and outlives a single test, so it is emptied first and the size
        // checks below count only this test's wallpapers.
        WallpaperShadow.set.clear();
        download(201, R.string.set);
        action(R.string.set);
        awaitToast(R.string.wallpaper_set);
        // The 360x640 image is scaled to the screen's height.
        assertEquals(1, WallpaperShadow.set.size());
        assertEquals(ScreenSize.getHeight(), WallpaperShadow.set.get(0).getHeight());

        download(202, R.string.set);
        fromDownloads("Wallpapers", "Night City");
        choose(R.string.file_handler_wallpaper);
        awaitToast(R.string.wallpaper_set);
        // Two because the list was emptied at the start and each set adds one bitmap.
        assertEquals(2, WallpaperShadow.set.size());
    }

    @Test
    public void soundsBecomeDefaults() throws Exception {
        // Every source reports a 1000 ms duration and a zero preparation delay, so the player can
        // prepare any downloaded sound without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Registers the stub under the "media" authority, so MediaStore inserts return numbered
        // rows instead of failing to resolve.
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
        download(301, R.string.set);
        action(R.string.set);
        choose(R.string.file_handler_ringtone);
        awaitToast(R.string.ringtone_set);
        assertSound(Settings.System.RINGTONE, "Morning Bell", MediaStore.Audio.Media.IS_RINGTONE);

        download(351, R.string.set);
        fromDownloads("Notifications", "Ding");
        choose(R.string.file_handler_notification);
        awaitToast(R.string.notification_sound_set);
        assertSound(Settings.System.NOTIFICATION_SOUND, "Ding", MediaStore.Audio.Media.IS_NOTIFICATION);
        // A null family skips the drawer: the Notifications list is still on screen, so the test
        // taps Ding there again.
        fromDownloads(null, "Ding");
        choose(R.string.file_handler_alarm);
        awaitToast(R.string.alarm_sound_set);
        assertSound(Settings.System.ALARM_ALERT, "Ding", MediaStore.Audio.Media.IS_ALARM);
        // Reached only if every assertion above passed.
        AudioPlayer.reset();
    }

    @Test
    public void packagesOpenTheInstaller() throws Exception {
        download(251, R.string.file_handler_install);
        action(R.string.file_handler_install);
        // Activities are not checked yet, so this start succeeds with no installer registered.
        assertView(started(), Intent.ACTION_VIEW, "themes/251.apk", APK);

        // No store on the device: the app downloads and goes straight to the installer.
        shadowOf(app()).checkActivities(true);
        installApp("com.android.packageinstaller", "Installer", filter(Intent.ACTION_VIEW, APK));
        download(101, R.string.file_handler_install);
        // No action() here: download() drained started activities before its click, so this intent
        // was started by the app itself when the download ended.
        assertView(started(), Intent.ACTION_VIEW, "apps/101.apk", APK);
        fromDownloads("Apps", "Pocket Notes");
        choose(R.string.file_handler_install);
        assertView(started(), Intent.ACTION_VIEW, "apps/101.apk", APK);
    }

    @Test
    public void themesGoToMiuiOrThemer() throws Exception {
        shadowOf(app()).checkActivities(true);
        // A market-scheme handler, so store offers for missing apps resolve while activities are
        // checked.
        installApp("com.android.vending", "Store", scheme(Intent.ACTION_VIEW, "market"));
        download(252, R.string.set);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "mobile9/themes/252.mtz").isFile()); // where its message says
        action(R.string.set);
        pressPositive(R.string.file_handler_miui);
        // No theme manager is installed yet, so pressing the MIUI choice shows the not-installed
        // message.
        assertTrue(dialogTexts().contains(app().getString(R.string.miui_theme_not_install)));

        download(253, R.string.set);
        action(R.string.set);
        assertTrue(dialogTexts().contains(app().getString(R.string.unable_export_themer)));
        pressPositive(R.string.file_handler_themer);
        // The store offer for the missing Themer app goes to its market details page.
        assertEquals("market://details?id=com.mycolorscreen.themer", started().getDataString());

        installApp("com.android.thememanager", "Themes", main(Intent.CATEGORY_DEFAULT));
        // Themer is installed with no filters; only its package has to exist for the export path
        // below.
        installApp("com.mycolorscreen.themer", "Themer");
        fromDownloads("Themes", "Pixel Glow");
        // With Themer present, opening the theme from Downloads exports it and reports that in the
        // dialog.
        assertTrue(dialogTexts().contains(app().getString(R.string.themer_exported)));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "MyColorScreen/Themer/Exported/zip/Pixel Glow.zip").exists());
        // Null family: the Themes list stays on screen and Paper Light is picked from it.
        fromDownloads(null, "Paper Light");
        choose(R.string.file_handler_miui);
        assertEquals("com.android.thememanager", started().getPackage());
    }

    @Test
    public void fontsAreCopiedForIfont() throws Exception {
        download(292, R.string.set);
        action(R.string.set);
        // iFont is not installed, so the action offers the store instead of copying.
        assertTrue(dialogTexts().contains(app().getString(R.string.unable_export_ifont)));
        pressPositive(R.string.file_handler_install_ifont);
        assertEquals("market://details?id=com.kapp.ifont", started().getDataString());

        installApp("com.kapp.ifont", "iFont", main(Intent.CATEGORY_LAUNCHER));
        download(291, R.string.set);
        fromDownloads("Fonts", "Round Sans");
        choose(R.string.file_handler_open_ifont);
        assertEquals("com.kapp.ifont", started().getPackage());
        // The font is copied under ifont/custom using the file's display name, not its id.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "ifont/custom/Round Sans.ttf").exists());
    }

    @Test
    public void watchfacesOpenInTheirApp() throws Exception {
        download(482, R.string.set);
        action(R.string.set);
        Intent opened = started();
        assertEquals("slide.watchFrenzy", opened.getPackage());
        // The watch face opens in the watchFrenzy package with the downloaded .watch file as data.
        assertTrue(opened.getDataString().endsWith("watchface/482.watch"));

        download(483, R.string.file_handler_install);
        action(R.string.file_handler_install);
        assertView(started(), Intent.ACTION_VIEW, "watchface/483.apk", APK);

        // Pebble missing: the store offer.
        shadowOf(app()).checkActivities(true);
        installApp("com.android.vending", "Store", scheme(Intent.ACTION_VIEW, "market"));
        download(481, R.string.set);
        fromDownloads("Watch Faces", "Pebble Dial");
        choose(R.string.file_handler_watchface);
        // The not-installed message is formatted with the app name, here "Pebble".
        assertTrue(dialogTexts().contains(String.format(app().getString(R.string.app_not_install), "Pebble")));
        pressPositive(R.string.install_app);
        assertEquals("market://details?id=com.getpebble.android", started().getDataString());
    }

    @Test
    public void booksOpenInAReader() throws Exception {
        // The phone's MIME table, and readers that declare the types they read.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("epub", "application/epub+zip");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        // From here any activity start must match a registered filter.
        shadowOf(app()).checkActivities(true);
        installApp("com.android.vending", "Store", scheme(Intent.ACTION_VIEW, "market"));
        download(491, R.string.read);
        action(R.string.read);
        // No reader is registered yet, so the message names the book's type, EPUB.
        assertTrue(dialogTexts().contains(String.format(app().getString(R.string.please_install_reader), "EPUB")));
        pressPositive(R.string.find_reader_app);
        // The search query is URL-encoded: the space in "EPUB Reader" becomes %20.
        assertEquals("market://search?q=EPUB%20Reader", started().getDataString());

        installApp("com.example.epub", "EPUB Reader", filter(Intent.ACTION_VIEW, "application/epub+zip"));
        // No new download: the page still shows Read, and the reader registered just above now
        // takes the file.
        action(R.string.read);
        assertView(started(), Intent.ACTION_VIEW, "ebooks/491.epub", "application/epub+zip");

        // Registered before the download so the PDF has a reader when chosen from Downloads.
        installApp("com.example.pdf", "PDF Reader", filter(Intent.ACTION_VIEW, "application/pdf"));
        download(492, R.string.read);
        fromDownloads("Recipes", "Quick Soups");
        choose(R.string.file_handler_book);
        assertView(started(), Intent.ACTION_VIEW, "recipes/492.pdf", "application/pdf");
    }

    @Test
    public void statusTextIsCopied() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        download(471, R.string.file_handler_copy);
        // No action() call: the copy and its toast come when the download ends, and download()
        // reset toasts before its click, so this toast is new.
        awaitToast(R.string.status_copied_clipboard);
        assertEquals("Good morning! Have a bright day.", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        download(472, R.string.file_handler_copy);
        fromDownloads("Status", "Keep Calm");
        choose(R.string.file_handler_copy);
        awaitToast(R.string.status_copied_clipboard);
        assertEquals("Keep calm and carry on.", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void messagesAndStickersAreSent() throws Exception {
        // WhatsApp accepts image sends, so it appears as a row in the send dialog.
        installApp("com.whatsapp", "WhatsApp", filter(Intent.ACTION_SEND, "image/*"));
        download(461, R.string.send);
        // The send dialog opens on its own after the download, without pressing the action button.
        sendTo("WhatsApp", "messages/461.png");

        download(452, R.string.send);
        action(R.string.send);
        // The sticker page's grid holds 4 items; the tap on index 1 sends the second sticker,
        // emoji_pack_2.
        await(() -> Screen.page(activity) instanceof StickerFragment && items() == 4);
        grid().getChildAt(1).findViewById(R.id.tap).performClick();
        sendTo("WhatsApp", "stickers/452/emoji_pack_2.png");

        fromDownloads("Messages", "Miss You");
        choose(R.string.file_handler_messages);
        // The "more" row sends without a component, which sendTo checks by expecting a null
        // package.
        sendTo(app().getString(R.string.more), "messages/461.png");
    }

    @Test
    public void iconsMakeShortcuts() throws Exception {
        installApp("com.example.sky_weather", "Sky Weather", main(Intent.CATEGORY_LAUNCHER));
        installApp("com.example.tiny_calc", "Tiny Calc", main(Intent.CATEGORY_LAUNCHER));
        // Label 0 skips waiting for the button text; instead the icon page must show 5 items.
        download(271, 0);
        await(() -> Screen.page(activity) instanceof IconFragment && items() == 5);

        download(272, 0);
        fromDownloads("Icons", "Line Art");
        choose(R.string.file_handler_icons);
        await(() -> Screen.page(activity) instanceof IconFragment && items() == 4);
        grid().getChildAt(0).findViewById(R.id.tap).performClick();
        // Waits until the icon dialog is resumed and its app list has loaded Tiny Calc.
        await(() -> dialog(IconDialog.class) != null && Screen.find(dialogView(IconDialog.class), "Tiny Calc") != null);
        ((EditText) dialogView(IconDialog.class).findViewById(R.id.filter)).setText("tiny");
        // Typing "tiny" filters the list, so Sky Weather's row disappears.
        await(() -> Screen.find(dialogView(IconDialog.class), "Sky Weather") == null);
        tapIn(dialogView(IconDialog.class), "Tiny Calc");
        // Reset so awaitToast below matches only the toast raised by the Set press.
        ShadowToast.reset();
        dialogView(IconDialog.class).findViewById(R.id.set).performClick();
        awaitToast(R.string.icon_set_to_homescreen);
        List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
        // The shortcut request is taken as the last broadcast sent.
        Intent shortcut = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("Tiny Calc", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals("com.example.tiny_calc", ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getPackageName());
        assertNotNull(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));

        // Loaded on a worker, as the dialog does, the apps reach the list only on the main thread.
        AppAdapter apps = new AppAdapter(app(), null);
        Thread worker = new Thread(apps::loadApps);
        worker.start();
        worker.join();
        // The worker has finished, yet the count is 0: the loaded apps are posted to the main
        // looper, and idling it delivers them.
        assertEquals(0, apps.getItemCount());
        shadowOf(Looper.getMainLooper()).idle();
        // At least the two launcher apps installed above; other launcher entries may also be
        // listed.
        assertTrue(apps.getItemCount() >= 2);

        // An app that lost its launcher entry since the list was cached gets no shortcut, and nothing breaks.
        shadowOf(app().getPackageManager()).removeActivity(new ComponentName("com.example.tiny_calc", "com.example.tiny_calc.Main"));
        // Broadcast count before the tap; an unchanged count afterwards means no shortcut was
        // sent.
        int sent = shadowOf(app()).getBroadcastIntents().size();
        grid().getChildAt(0).findViewById(R.id.tap).performClick();
        await(() -> dialog(IconDialog.class) != null && Screen.find(dialogView(IconDialog.class), "Tiny Calc") != null);
        tapIn(dialogView(IconDialog.class), "Tiny Calc");
        dialogView(IconDialog.class).findViewById(R.id.set).performClick();
        assertEquals(sent, shadowOf(app()).getBroadcastIntents().size());
        // Called last, after the unchanged-count check.
        AppAdapter.clearCache(app());
    }

    // ---- the steps a person takes ----

    /** Opens the file's page from a link, taps download and waits for it to finish. */
    private void download(int fileId, int label) throws Exception {
        // The file id travels in the fid query parameter of the link.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://gallery.example/?fid=" + fileId));
        // Only the first call in a test launches the activity and waits for its start page.
        if (controller == null) {
            controller = Screen.launch(null);
            activity = controller.get();
            await(() -> Screen.page(activity) instanceof SectionPagerFragment);
        }
        // Later links are delivered to the running activity rather than a new one.
        controller.newIntent(link);
        // Waits for this file's page and a visible, enabled download button; button() returns null
        // while it is hidden.
        await(() -> page(fileId) && button() != null && button().isEnabled());
        // Clears earlier toasts so the download_completed wait below matches only this download.
        ShadowToast.reset();
        // Drains earlier starts so later started() calls return only what this click and after
        // launched.
        started();
        button().performClick();
        await(() -> ShadowToast.showedToast(app().getString(R.string.download_completed)));
        // Label 0 skips the text check for pages whose button text is not asserted.
        if (label != 0) {
            await(() -> app().getString(label).equals(String.valueOf(button().getText())));
        }
    }

    /** Taps the page's action button (set, install, read...). */
    private void action(int label) throws Exception {
        // Fails early if the page shows another action than the test expects.
        assertEquals(app().getString(label), button().getText().toString());
        ShadowToast.reset();
        button().performClick();
        // The condition is never true, so this only lets 300 ms of posted work run before
        // returning.
        Screen.waitUntil(300, () -> false);
    }

    /** Drawer, Downloads, the family, then the file: its action menu shows. */
    private void fromDownloads(String family, String name) throws Exception {
        // Dismisses any open dialog so it neither covers the drawer nor is mistaken for the new
        // menu by choose and dialogTexts.
        Dialog shown = ShadowDialog.getLatestDialog();
        if (shown != null) {
            shown.dismiss();
        }
        // A null family means that family's list is already on screen.
        if (family != null) {
            activity.drawerLayout.openDrawer(GravityCompat.START, false);
            await(() -> Screen.find(activity.findViewById(R.id.menu), app().getString(R.string.downloads)) != null);
            tapIn(activity.findViewById(R.id.menu), app().getString(R.string.downloads));
            // Waits until the Downloads page has a view that shows the family's row.
            await(() -> Screen.page(activity) instanceof DownloadFragment && Screen.page(activity).getView() != null
                    && Screen.find(Screen.page(activity).getView(), family) != null);
            tapIn(Screen.page(activity).getView(), family);
        }
        await(() -> Screen.page(activity) instanceof DownloadFragment && Screen.page(activity).getView() != null
                && Screen.find(Screen.page(activity).getView(), name) != null);
        // Toasts from earlier steps are cleared before the menu action that may raise a new one.
        ShadowToast.reset();
        tapIn(Screen.page(activity).getView(), name);
    }

    /** Picks the row with the label in the menu on screen. */
    private void choose(int labelId) throws Exception {
        String label = app().getString(labelId);
        // The cast fails unless the latest dialog is an AlertDialog, so this only works for list
        // menus.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by the text of their adapter items, compared with String.valueOf.
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // Position and id are both i; the clicked view is null.
                list.performItemClick(null, i, i);
                Screen.waitUntil(300, () -> false);
                return;
            }
        }
        // On no match, the error lists the dialog's texts so the available rows are visible.
        throw new AssertionError("no \"" + label + "\" in " + dialogTexts());
    }

    private void pressPositive(int label) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checks the button's text before pressing, so a different dialog fails here rather than
        // starting something else.
        assertEquals(app().getString(label), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.waitUntil(300, () -> false);
    }

    /** In the send dialog on screen, picks the app and checks the file went to it. */
    private void sendTo(String appLabel, String path) throws Exception {
        // Waits for the send dialog to be resumed with the app's row in it.
        await(() -> dialog(SendDialog.class) != null && Screen.find(dialogView(SendDialog.class), appLabel) != null);
        // Drains earlier starts so the intent read after the tap is the send.
        started();
        tapIn(dialogView(SendDialog.class), appLabel);
        Intent sent = started();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(path));
        // Only the WhatsApp row targets a package; any other row must start the send with no
        // component.
        assertEquals(appLabel.equals("WhatsApp") ? "com.whatsapp" : null,
                sent.getComponent() == null ? null : sent.getComponent().getPackageName());
    }

    // ---- what the system received ----

    private void assertSound(String setting, String title, String flag) {
        // The sound check reads the most recent insert into the content resolver.
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app().getContentResolver()).getInsertStatements();
        ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
        assertEquals(title, values.getAsString(MediaStore.MediaColumns.TITLE));
        // The flag column passed in (ringtone, notification or alarm) must be true in that insert.
        assertTrue(values.getAsBoolean(flag));
        String uri = Settings.System.getString(app().getContentResolver(), setting);
        // The audio table is chosen from the inserted file's path; the setting must point to a row
        // under it, such as the table URI plus "/1" from MediaProvider's first insert.
        String table = MediaStore.Audio.Media.getContentUriForPath(values.getAsString(MediaStore.MediaColumns.DATA)).toString();
        assertTrue(uri + " in " + table, uri.startsWith(table + "/"));
    }

    private static void assertView(Intent intent, String action, String pathEnd, String type) {
        assertEquals(action, intent.getAction());
        assertEquals(type, intent.getType());
        // The data string is the failure message, so a mismatch shows the full URI.
        assertTrue(intent.getDataString(), intent.getDataString().endsWith(pathEnd));
    }

    /** The last activity started since the previous call, or null. */
    private Intent started() {
        Intent last = null;
        // Takes every queued start and keeps the last; returns null when nothing was started since
        // the previous drain.
        for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
            last = next;
        }
        return last;
    }

    // ---- the device: other apps, the download service ----

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Registers a package with one activity, pkg.Main, labelled for both the app and the activity
     * so lists show the label.
     */
    private static void installApp(String pkg, String label, IntentFilter... filters) throws Exception {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = pkg;
        info.nonLocalizedLabel = label;
        ActivityInfo main = new ActivityInfo();
        main.packageName = pkg;
        main.name = pkg + ".Main";
        main.nonLocalizedLabel = label;
        main.applicationInfo = info;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = pkg;
        packageInfo.applicationInfo = info;
        shadowOf(app().getPackageManager()).installPackage(packageInfo);
        // The returned info gets the label and app info too, so resolving this activity shows the
        // same name.
        ActivityInfo added = shadowOf(app().getPackageManager()).addActivityIfNotPresent(new ComponentName(pkg, main.name));
        added.nonLocalizedLabel = label;
        added.applicationInfo = info;
        // With no filters the package has only its activity, which no implicit intent matches.
        for (IntentFilter filter : filters) {
            shadowOf(app().getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, main.name), filter);
        }
    }

    private static IntentFilter filter(String action, String type) throws Exception {
        IntentFilter filter = new IntentFilter(action, type);
        // Implicit activity starts match only filters with the DEFAULT category, so without it the
        // app would not resolve.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private static IntentFilter scheme(String action, String scheme) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        return filter;
    }

    /**
     * ACTION_MAIN with the given category: LAUNCHER for app lists and launches, DEFAULT for the
     * theme manager.
     */
    private static IntentFilter main(String category) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        return filter;
    }

    /** Keeps the wallpapers set: Robolectric's own wallpaper shadow needs a class that SDK 35 lacks. */
    @Implements(WallpaperManager.class)
    public static class WallpaperShadow {
        /**
         * Static, so every WallpaperManager instance adds to one list that the test reads and
         * clears.
         */
        static final List<Bitmap> set = new java.util.ArrayList<>();

        @Implementation
        protected int getDesiredMinimumWidth() {
            // Zero desired sizes are what setBitmap and setStream are given here instead of the
            // real shadow's values.
            return 0;
        }

        @Implementation
        protected int getDesiredMinimumHeight() {
            return 0;
        }

        @Implementation
        protected void setBitmap(Bitmap bitmap) {
            // Stores an immutable copy, so the kept image does not share pixels with the bitmap
            // handed in.
            set.add(bitmap.copy(bitmap.getConfig(), false));
        }

        @Implementation
        protected void setStream(InputStream stream) {
            // A stream is decoded into a bitmap so both setters leave the same kind of record.
            set.add(BitmapFactory.decodeStream(stream));
        }
    }

    /** The media store: a row per insert. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Per provider instance; the first insert gets id 1, the next 2.
         */
        private int rows;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Queries return no cursor; only inserts are used by the sound checks.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports the same type.
            return "audio/wav";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The row URI is the given URI plus the counter, e.g. the first insert into
            // .../audio/media returns .../audio/media/1.
            return ContentUris.withAppendedId(uri, ++rows);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Runs the download service on what the app asked of it. */
    private void runServices() {
        // Takes every queued service start; starts for other services are dropped.
        for (Intent next; (next = shadowOf(app()).getNextStartedService()) != null; ) {
            if (DownloadService.class.getName().equals(next.getComponent().getClassName())) {
                if (service == null) {
                    // Only created from the first request; every request, that first one included,
                    // then runs once through the direct onStartCommand call.
                    service = Robolectric.buildService(DownloadService.class, next).create();
                }
                service.get().onStartCommand(next, 0, ++startId);
            }
        }
    }

    private void await(Callable<Boolean> condition) throws Exception {
        // Polls for up to 20 seconds, running queued service starts before each check so the
        // download moves on while the test waits.
        if (!Screen.waitUntil(20000, () -> {
            runServices();
            return condition.call();
        })) {
            // On timeout the error lists the screen's and the dialog's texts.
            throw new AssertionError("timed out; on screen: " + Screen.texts(activity) + " dialog: " + dialogTexts());
        }
    }

    private void awaitToast(int text) throws Exception {
        await(() -> ShadowToast.showedToast(app().getString(text)));
    }

    // ---- views ----

    private boolean page(int fileId) {
        Fragment page = Screen.page(activity);
        // Matches only a FileFragment whose file is loaded and whose id string equals the number
        // given.
        return page instanceof FileFragment && ((FileFragment) page).galleryFile != null
                && ((FileFragment) page).galleryFile.getFileId().equals(String.valueOf(fileId));
    }

    private TextView button() {
        View root = Screen.page(activity).getView();
        View button = root == null ? null : root.findViewById(R.id.download);
        // Null while the page has no view or the button is not shown, so await conditions treat a
        // hidden button as absent.
        return button != null && button.isShown() ? (TextView) button : null;
    }

    private RecyclerView grid() {
        View root = Screen.page(activity).getView();
        // Null until the page's view exists.
        return root == null ? null : (RecyclerView) root.findViewById(R.id.list);
    }

    private int items() {
        RecyclerView grid = grid();
        // Returns -1 while the grid or its adapter is missing, so count conditions stay false
        // until the list loads.
        return grid == null || grid.getAdapter() == null ? -1 : grid.getAdapter().getItemCount();
    }

    private Fragment dialog(Class<?> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Only resumed fragments count, so dismissed or paused dialogs of the same type are
            // skipped; the first match is returned.
            if (type.isInstance(f) && f.isResumed()) {
                return f;
            }
        }
        return null;
    }

    private View dialogView(Class<?> type) {
        // The decor view of the dialog's window, where its rows are searched.
        return ((android.support.v4.app.DialogFragment) dialog(type)).getDialog().getWindow().getDecorView();
    }

    /** Taps the text's row: its clickable parent, or the tap view the row lays over it. */
    private static void tapIn(View root, String text) throws Exception {
        View view = Screen.find(root, text);
        // Climbs ancestors until a clickable view; at each level a clickable family view, or else
        // a tap view, inside the ancestor is taken instead, which ends the climb.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
            View tap = view.findViewById(view.findViewById(R.id.family) != null ? R.id.family : R.id.tap);
            if (tap != null && tap.isClickable()) {
                view = tap;
            }
        }
        view.performClick();
        // Lets 300 ms of the click's work run before the next step.
        Screen.waitUntil(300, () -> false);
    }

    /** The texts of the dialog on screen, a menu's rows included. */
    private static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new java.util.ArrayList<>();
        // Empty when the latest dialog was dismissed, so text checks fail instead of reading a
        // closed dialog.
        if (dialog != null && dialog.isShowing()) {
            texts.addAll(Screen.texts(dialog.getWindow().getDecorView()));
            // For list menus the adapter's items are appended after the window's texts, so a row
            // may appear twice.
            ListView list = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView() : null;
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                texts.add(String.valueOf(list.getAdapter().getItem(i)));
            }
        }
        return texts;
    }
}
