/*
 * Robolectric tests that drive MainActivity through premium purchase, login and logout, the
 * drawer's settings switches, app updates, ads with install tracking, and the old-package
 * uninstall prompt. Each test launches the activity through Screen, reaches the screen it needs
 * with the static helpers below (drawer, cards, popup items, dialogs, started intents), and
 * controls the network side through StubServer, whose base URL the mobile9.server system property
 * points the app at. WebView pages are never rendered, so pageFinished plays the page load and the
 * JavaScript replies by hand. freshProcess clears the static state the backends keep between
 * tests. restore puts back the server property and the StubServer settings that some tests change.
 */
package mobile9.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aerserv.sdk.AerServBanner;
import com.mobile9.cronus.R;
import com.torvito.TorvitoAdTrackingService;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobile9.Screen;
import mobile9.activity.MainActivity;
import mobile9.backend.LinksBackend;
import mobile9.backend.MemberBackend;
import mobile9.common.Ad;
import mobile9.common.Premium;
import mobile9.common.PushNotification;
import mobile9.common.Thumb;
import mobile9.common.Update;
import mobile9.database.DownloadTable;
import mobile9.dialog.LoginDialog;
import mobile9.dialog.PremiumDialog;
import mobile9.fragment.FileFragment;
import mobile9.fragment.SectionPagerFragment;
import mobile9.fragment.UpdateFragment;
import mobile9.server.StubServer;

/** JOBS 22, 23, 25, 26, 38, 41: premium, login and logout, the settings switches, updates, ads and tracking, the old package. */
@RunWith(RobolectricTestRunner.class)
public class MemberTest {

    /**
     * StubServer's base URL, read before each test so restore can put the mobile9.server property
     * back after a test points it at another address.
     */
    private String server;

    /** Each test starts as a fresh process: no links, no member, no update state. */
    @Before
    public void freshProcess() throws Exception {
        server = Screen.server().baseUrl();
        // Static fields outlive a test in the same JVM, so each cached value is nulled here;
        // otherwise links, the member and its table from the previous test would still be seen.
        ReflectionHelpers.setStaticField(LinksBackend.class, "links", null);
        ReflectionHelpers.setStaticField(MemberBackend.class, "table", null);
        ReflectionHelpers.setStaticField(MemberBackend.class, "member", null);
        // The update dialog and the downloading flag are reset too, so an update shown or started
        // by an earlier test does not count in this one.
        ReflectionHelpers.setStaticField(Update.class, "updateDialog", null);
        ReflectionHelpers.setStaticField(Update.class, "downloading", false);
        // adsAndTracking compares these references and expects them null after release, so both
        // must start from null.
        ReflectionHelpers.setStaticField(Ad.class, "interstitial", null);
        ReflectionHelpers.setStaticField(Ad.class, "videoInterstitial", null);
        // After the reset, toast() returns null unless this test shows a toast, which several
        // tests assert.
        ShadowToast.reset();
    }

    /**
     * Runs even when a test fails midway, so a server property left pointing at an unreachable
     * address cannot leak into later tests.
     */
    @After
    public void restore() {
        System.setProperty("mobile9.server", server);
        // Undoes the update offer and the premium flag that individual tests set on StubServer.
        StubServer.setUpdate(null, false, false, false);
        StubServer.setPremium(false);
    }

    /** Taps the toolbar's drawer button and lets the drawer slide open (it slides on drawn frames, which Robolectric doesn't draw). */
    static View openDrawer(MainActivity activity) throws Exception {
        // Every ImageButton child of the toolbar is clicked, and the drawer's navigation button is
        // expected to be among them.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // The menu fragment's view is fetched at once and returned; callers use it as the root for
        // finding drawer rows and switches.
        View menu = activity.getSupportFragmentManager().findFragmentById(R.id.menu).getView();
        // computeScroll is called by hand on each poll to step the slide forward, for up to 10 s
        // until the start drawer reports open.
        assertTrue(Screen.waitUntil(10000, () -> {
            activity.drawerLayout.computeScroll();
            return activity.drawerLayout.isDrawerOpen(GravityCompat.START);
        }));
        return menu;
    }

    /** The switch in the drawer row with the label, scrolled into view. */
    static CompoundButton switcher(View menu, String label) throws Exception {
        // Scrolling to the last adapter position binds the rows near the end, where the switches
        // are. The label is then polled for up to 3 s, and the menu's texts go into the failure
        // message.
        RecyclerView list = (RecyclerView) menu;
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        assertTrue(label + ": " + Screen.texts(menu), Screen.waitUntil(3000, () -> Screen.find(menu, label) != null));
        // The switch is found under the label's parent row by R.id.switcher, not under the label
        // itself.
        return ((View) Screen.find(menu, label).getParent()).findViewById(R.id.switcher);
    }

    /** Taps the card showing the name (its tap overlay). */
    static void tapCard(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Waits up to 15 s for the name to appear anywhere in the window. It then climbs the
        // parents until one contains R.id.tap, because the card's tap view, not the label, takes
        // the click.
        assertTrue("no card " + name + ": " + Screen.texts(activity), Screen.waitUntil(15000, () -> Screen.find(root, name) != null));
        View view = Screen.find(root, name);
        while (view.findViewById(R.id.tap) == null) {
            view = (View) view.getParent();
        }
        view.findViewById(R.id.tap).performClick();
    }

    /** Whether the card showing the name carries the locked overlay. */
    static boolean locked(Activity activity, String name) {
        // Unlike tapCard this does not wait, so the card must already be on screen. It climbs to
        // the nearest ancestor holding R.id.overlay and reports whether that overlay is visible.
        View view = Screen.find(activity.getWindow().getDecorView(), name);
        while (view.findViewById(R.id.overlay) == null) {
            view = (View) view.getParent();
        }
        return view.findViewById(R.id.overlay).getVisibility() == View.VISIBLE;
    }

    /**
     * Polls for up to 10 s and returns the fragment, or null if none appears. The wait's result is
     * not asserted here, so callers either assert on it or fail on the null.
     */
    static <T extends Fragment> T shown(MainActivity activity, Class<T> type) throws Exception {
        Screen.waitUntil(10000, () -> find(activity, type) != null);
        return find(activity, type);
    }

    static <T extends Fragment> T find(MainActivity activity, Class<T> type) {
        // Returns the first fragment of the type that is still added. Fragments that are listed
        // but removed are skipped, so a null result is how the tests see a dialog close.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** The body the stand-in serves for an app URL (its .example host is the stand-in). */
    static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url.replaceFirst("^https?://[^/]+", System.getProperty("mobile9.server"))).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /**
     * Plays the WebView's part once the dialog's page loaded: the page finishes, and the page's title and the
     * blank statement's result come back through the alerts the code's evaluateJs asks for. Returns the title shown.
     */
    static String pageFinished(Fragment dialog, String pageUrl, String scriptResult) throws Exception {
        // The dialog's WebView is read by reflection from its field named webView.
        WebView web = ReflectionHelpers.getField(dialog, "webView");
        // Waits until the page itself is the last loaded URL, so onPageFinished is never played
        // before the page load was asked for.
        assertTrue(Screen.waitUntil(10000, () -> String.valueOf(shadowOf(web).getLastLoadedUrl()).equals(pageUrl)));
        shadowOf(web).getWebViewClient().onPageFinished(web, pageUrl);
        // After onPageFinished, the last loaded URL is expected to be the javascript: request
        // carrying return '<digits>|'. Those digits are the id under which the blank statement's
        // result must come back.
        Matcher m = Pattern.compile("return '(\\d+)\\|'").matcher(shadowOf(web).getLastLoadedUrl());
        assertTrue(m.find());
        int id = Integer.parseInt(m.group(1));
        // The title is taken from the body StubServer serves for the page and sent under id minus
        // two. For example, with id 7 the alerts carry 5|Premium, then 7|{"success":true}.
        Matcher title = Pattern.compile("<title>(.*)</title>").matcher(fetch(pageUrl));
        assertTrue(title.find());
        alert(web, pageUrl, (id - 2) + "|" + title.group(1));
        // The title is read between the two alerts, after the title reply and before the result
        // reply, whose handling may close the dialog.
        String shown = ((TextView) dialog.getView().findViewById(R.id.title)).getText().toString();
        alert(web, pageUrl, id + "|" + scriptResult);
        // A 300 ms idle lets the handling of the result run before the caller checks dialogs,
        // toasts and flags.
        Screen.waitUntil(300, () -> false);
        return shown;
    }

    static void alert(WebView web, String url, String message) {
        // The JsResult callback does nothing; the alert only carries the message into the dialog's
        // WebChromeClient.
        shadowOf(web).getWebChromeClient().onJsAlert(web, url, message, new JsResult(r -> { }));
    }

    /** Taps the item of the popup menu on screen. */
    static void tapPopupItem(String title) throws Exception {
        // Uses the latest popup window the application shadow recorded. Its content is either the
        // ListView itself or a container with the list as its first child.
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window != null && window.isShowing());
        ListView list = window.getContentView() instanceof ListView ? (ListView) window.getContentView()
                : (ListView) ((ViewGroup) window.getContentView()).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched by their string form and clicked through performItemClick with a
            // null view. A 200 ms idle then lets the item's action run, and when no item matches
            // the method throws.
            if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                Screen.waitUntil(200, () -> false);
                return;
            }
        }
        throw new AssertionError("no " + title + " in the popup");
    }

    static String toast() {
        // Null when no toast has been shown since the last ShadowToast.reset.
        return ShadowToast.getTextOfLatestToast();
    }

    static boolean dialogShows(String text) {
        // Only the latest dialog is checked: it must exist, be showing and have the text among its
        // window's texts.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && Screen.texts(dialog.getWindow().getDecorView()).contains(text);
    }

    /** The next activity the app started, waited for. */
    static Intent startedActivity() throws Exception {
        // A one-element array lets the lambda keep the intent it polled. getNextStartedActivity
        // consumes each start, so successive calls return successive activities.
        Intent[] started = new Intent[1];
        assertTrue(Screen.waitUntil(5000, () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        return started[0];
    }

    /** JOBS 22: a premium file opens the premium page; the purchase's status check says not premium, and the file stays closed. */
    @Test
    public void premiumFileOpensPremiumPage() throws Exception {
        MainActivity activity = Screen.launchHome();
        tapCard(activity, "Photo Frame Pro");
        PremiumDialog dialog = shown(activity, PremiumDialog.class);
        assertNotNull(dialog);
        WebView web = ReflectionHelpers.getField(dialog, "webView");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "android-app://com.example.map_buddy/https/www.example.com/map");
        assertEquals("market://details?id=com.example.map_buddy", startedActivity().getDataString());
        // The script reports success, but StubServer's premium flag is false, so the status check
        // that follows is expected to fail and show the error dialog.
        assertEquals("Premium", pageFinished(dialog, "http://gallery.example/premium/", "{\"success\":true}"));
        assertTrue(Screen.waitUntil(10000, () -> dialogShows("Unable to check your Premium status. Please try again.")));
        Screen.answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(Screen.waitUntil(5000, () -> find(activity, PremiumDialog.class) == null));
        // The extra 500 ms lets late handling finish before checking that premium stayed off, the
        // home pager is back and no toast was shown.
        Screen.waitUntil(500, () -> false);
        assertFalse(Premium.isPremium());
        assertTrue(Screen.page(activity) instanceof SectionPagerFragment);
        assertNull(toast());
    }

    /** JOBS 22: scrolling a long gallery past the free pages offers premium to a member who is not premium. */
    @Test
    public void browsingLimitOffersPremium() throws Exception {
        MainActivity activity = Screen.launchHome();
        Screen.tap(activity, "Stickers");
        tapCard(activity, "Status");
        // Each poll scrolls the currently shown list by 600 px to pull in further pages, for up to
        // 60 s until the premium dialog appears.
        assertTrue(Screen.waitUntil(60000, () -> {
            RecyclerView list = shownList(activity.getWindow().getDecorView());
            if (list != null) {
                list.scrollBy(0, 600);
            }
            return find(activity, PremiumDialog.class) != null;
        }));
        // A cancel result closes the page with no purchase, so premium stays off.
        assertEquals("Premium", pageFinished(shown(activity, PremiumDialog.class), "http://gallery.example/premium/", "{\"cancel\":true}"));
        assertFalse(Premium.isPremium());
    }

    static RecyclerView shownList(View view) {
        // A depth-first search for the first shown RecyclerView with the id R.id.list. Lists with
        // the same id that are not shown are skipped, and null means none is visible.
        if (view.isShown() && view instanceof RecyclerView && view.getId() == R.id.list) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView list = shownList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** JOBS 22: a failed purchase shows the failure toast, a cancelled one none; neither opens the file. */
    @Test
    public void premiumPurchaseFailsOrIsCancelled() throws Exception {
        MainActivity activity = Screen.launchHome();
        tapCard(activity, "Photo Frame Pro");
        // Success false, with no pass and no cancel, counts as a failed purchase, and the failure
        // toast is expected.
        pageFinished(shown(activity, PremiumDialog.class), "http://gallery.example/premium/", "{\"success\":false,\"premium_pass\":false,\"cancel\":false}");
        assertTrue(Screen.waitUntil(5000, () -> find(activity, PremiumDialog.class) == null));
        assertEquals("The Premium purchase failed.", toast());
        // Resetting here keeps the failure toast from answering the null check after the cancelled
        // attempt.
        ShadowToast.reset();
        tapCard(activity, "Photo Frame Pro");
        pageFinished(shown(activity, PremiumDialog.class), "http://gallery.example/premium/", "{\"cancel\":true}");
        assertTrue(Screen.waitUntil(5000, () -> find(activity, PremiumDialog.class) == null));
        assertNull(toast());
        assertTrue(Screen.page(activity) instanceof SectionPagerFragment);
    }

    /** JOBS 23: the cover's dropdown logs in through the login page; logging out asks, and offers a retry when it fails. */
    @Test
    public void loginAndLogout() throws Exception {
        StubServer.setUpdate("1.0", false, false, false); // no update for a resume to open
        // The controller is kept, rather than only the activity, so the test can pause and resume
        // the activity while the login dialog shows an error.
        ActivityController<MainActivity> controller = Screen.home();
        MainActivity activity = controller.get();
        View menu = openDrawer(activity);
        Screen.tap(activity, "Log in");
        LoginDialog dialog = shown(activity, LoginDialog.class);
        assertNotNull(dialog);
        // The page fails to load; after a moment covered, "Try again" loads it again.
        WebView web = ReflectionHelpers.getField(dialog, "webView");
        assertTrue(Screen.waitUntil(10000, () -> "http://gallery.example/login/".equals(shadowOf(web).getLastLoadedUrl())));
        // Plays a load error for the login URL; after the retry click the error view must be gone.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_INTERNET_DISCONNECTED", "http://gallery.example/login/");
        // The pause and resume fall between the error and the retry, so the retry is tested on a
        // dialog that was covered for a moment.
        controller.pause().resume();
        dialog.getView().findViewById(R.id.retry).performClick();
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.error).getVisibility());
        // The links object is kept by reference, and the later wait checks that login replaced it
        // with a new one.
        Object links = ReflectionHelpers.getStaticField(LinksBackend.class, "links");
        // From here StubServer's member endpoint returns this member, and that body becomes the
        // script result the login page reports.
        StubServer.setMember("Ann Lee");
        assertEquals("Login", pageFinished(dialog, "http://gallery.example/login/", fetch("http://gallery.example/member/")));
        assertTrue(Screen.waitUntil(10000, () -> find(activity, LoginDialog.class) == null && Screen.find(menu, "Ann Lee") != null));
        assertTrue(Screen.texts(menu).contains("Member"));
        // The drawer header shows the member's name, the Member label and the avatar once login
        // completes.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.avatar_wrap).getVisibility());
        assertTrue(Screen.waitUntil(10000, () -> ReflectionHelpers.getStaticField(LinksBackend.class, "links") != links));

        // Log out: confirmed, in progress; the server can't be reached, so it offers to try again, which logs out.
        Screen.tap(activity, "Ann Lee");
        tapPopupItem("Log out");
        assertTrue(dialogShows("Do you want to log out?"));
        // With the property at this address the logout request cannot reach StubServer. A progress
        // dialog has been shown, the retry dialog appears, and the member is still logged in.
        System.setProperty("mobile9.server", "http://127.0.0.1:9");
        Screen.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Screen.waitUntil(15000, () -> dialogShows("Could not log out. Please try again.")));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        assertTrue(MemberBackend.isLoggedIn());
        // The property is restored before the retry is confirmed, so the second attempt reaches
        // StubServer and logs out.
        System.setProperty("mobile9.server", server);
        Screen.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Screen.waitUntil(10000, () -> "You are logged out.".equals(toast())));
        assertTrue(Screen.waitUntil(5000, () -> Screen.find(menu, "Log in") != null));
        assertFalse(MemberBackend.isLoggedIn());
    }

    /** JOBS 25: the drawer's switches: push, family filter (premium asked, lists reload), data saving, prefer Google Play. */
    @Test
    public void settingsSwitches() throws Exception {
        MainActivity activity = Screen.launchHome();
        // Before any change the premium file's card carries the lock, and the last assertion
        // checks it is gone.
        assertTrue(locked(activity, "Photo Frame Pro"));
        View menu = openDrawer(activity);
        CompoundButton push = switcher(menu, "Push notifications");
        assertTrue(push.isChecked());
        // Push turns off at once; the switch stays enabled and shows unchecked.
        push.performClick();
        assertFalse(PushNotification.isEnabled());
        assertTrue(push.isEnabled() && !push.isChecked());

        CompoundButton saving = switcher(menu, "Data saving mode");
        assertEquals(0, Thumb.getDataSavingMode());
        saving.performClick();
        // The switch being enabled is part of the wait, so the change has finished before its
        // checked state is read.
        assertTrue(Screen.waitUntil(5000, () -> Thumb.getDataSavingMode() == 1 && saving.isEnabled()));
        assertTrue(saving.isChecked());

        CompoundButton play = switcher(menu, "Prefer Google Play");
        play.performClick();
        assertTrue(Screen.waitUntil(5000, () -> play.isEnabled()));
        assertTrue(play.isChecked() && MemberBackend.isPreferGooglePlay());
        // With the server unreachable, the second click is expected to leave the switch checked
        // and the preference on.
        System.setProperty("mobile9.server", "http://127.0.0.1:9");
        play.performClick();
        assertTrue(Screen.waitUntil(15000, () -> play.isEnabled()));
        assertTrue(play.isChecked() && MemberBackend.isPreferGooglePlay());
        System.setProperty("mobile9.server", server);

        // Turning the family filter off asks for premium: closed, the filter stays on.
        CompoundButton filter = switcher(menu, "Family filter");
        filter.performClick();
        PremiumDialog dialog = shown(activity, PremiumDialog.class);
        // Back on the premium dialog asks to close the page. Answering yes closes it, and the
        // filter stays on.
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(dialogShows("Do you want to close this page?"));
        Screen.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Screen.waitUntil(5000, () -> find(activity, PremiumDialog.class) == null && filter.isEnabled()));
        assertTrue(filter.isChecked() && Premium.isFamilyFilterEnabled());
        // Bought: the status check finds premium, the filter goes off and the lists reload unlocked.
        filter.performClick();
        // Premium is set before the page finishes, so the status check that follows success finds
        // the member premium.
        StubServer.setPremium(true);
        pageFinished(shown(activity, PremiumDialog.class), "http://gallery.example/premium/", "{\"success\":true}");
        assertTrue(Screen.waitUntil(10000, () -> find(activity, PremiumDialog.class) == null && filter.isEnabled()));
        assertEquals("Upgrade successful. Enjoy Premium!", toast());
        assertFalse(filter.isChecked() || Premium.isFamilyFilterEnabled());
        // Waits for the lists to reload with the card present and its lock overlay hidden.
        assertTrue(Screen.waitUntil(10000, () -> Screen.find(activity.getWindow().getDecorView(), "Photo Frame Pro") != null && !locked(activity, "Photo Frame Pro")));
    }

    /** JOBS 25: answering yes to the first-run question turns data saving on. */
    @Test
    public void firstRunQuestionSetsDataSaving() throws Exception {
        // Built straight through Robolectric rather than Screen, so the first dialog that appears
        // is the first-run question.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // answerDialog is used as the wait condition and is retried until it reports that it
        // answered a dialog.
        assertTrue(Screen.waitUntil(10000, () -> Screen.answerDialog(DialogInterface.BUTTON_POSITIVE)));
        assertTrue(Screen.waitUntil(5000, () -> Thumb.getDataSavingMode() == 1));
        assertTrue(Screen.waitUntil(30000, () -> Screen.page(activity) instanceof SectionPagerFragment));
        assertTrue(switcher(openDrawer(activity), "Data saving mode").isChecked());
    }

    /** JOBS 26: the newer version in the notice is downloaded; the drawer's update button opens the installer. */
    @Test
    public void updateInstallsFromDrawer() throws Exception {
        MainActivity activity = Screen.launchHome();
        assertTrue(Screen.waitUntil(15000, () -> dialogShows("A new version is ready to install.")));
        // Declining the notice leaves the downloaded file for the drawer's Update row to install.
        Screen.answerDialog(DialogInterface.BUTTON_NEGATIVE);
        openDrawer(activity);
        Screen.tap(activity, "Update");
        Intent install = startedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is expected in a .update directory, named after the package and version 1.1,
        // which the test expects StubServer to offer when setUpdate has not been called.
        assertTrue(install.getData().getPath().endsWith("/.update/com.mobile9.cronus_1.1.apk"));
        // The length check shows that the download actually wrote content, not just an empty file.
        assertTrue(new java.io.File(install.getData().getPath()).length() > 48000);
    }

    /** JOBS 26: a forced update takes over the launch: UpdateFragment downloads with progress, then opens the installer. */
    @Test
    public void forcedUpdateTakesOverLaunch() throws Exception {
        // Only the first flag is set, the forced case, so the update page replaces the home page
        // at launch.
        StubServer.setUpdate("1.2", true, false, false);
        ActivityController<MainActivity> controller = Screen.launch(null);
        MainActivity activity = controller.get();
        UpdateFragment update = shown(activity, UpdateFragment.class);
        assertTrue(Screen.page(activity) instanceof UpdateFragment);
        assertTrue(Screen.waitUntil(20000, () -> Screen.texts(activity).contains("A new version is ready to install.")));
        ProgressBar progress = update.getView().findViewById(R.id.progress);
        // A determinate bar with a large max and some progress shows the download reported its
        // length and counted bytes.
        assertTrue(!progress.isIndeterminate() && progress.getMax() > 48000 && progress.getProgress() > 0);
        Intent install = startedActivity();
        assertTrue(install.getData().getPath().endsWith("com.mobile9.cronus_1.2.apk"));
        controller.pause().resume(); // the installer over it, then back
        // The page's install button is expected to start the same installer URI again after the
        // return.
        update.getView().findViewById(R.id.install).performClick();
        assertEquals(install.getData(), startedActivity().getData());
    }

    /** JOBS 26: a store update asks, then opens the store. */
    @Test
    public void storeUpdateOpensStore() throws Exception {
        ResolveInfo market = new ResolveInfo();
        market.activityInfo = new ActivityInfo();
        market.activityInfo.packageName = "com.android.vending";
        market.activityInfo.name = "Store";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details")), market);
        StubServer.setUpdate("1.2", false, true, false);
        MainActivity activity = Screen.launchHome();
        assertTrue(Screen.waitUntil(10000, () -> dialogShows("A new version is available.")));
        Screen.answerDialog(DialogInterface.BUTTON_POSITIVE);
        // The store link names the app's own package, and the home pager stays underneath.
        assertEquals("market://details?id=com.mobile9.cronus", startedActivity().getDataString());
        assertTrue(Screen.page(activity) instanceof SectionPagerFragment);
    }

    /** JOBS 26: with no newer version nothing shows. */
    @Test
    public void noNewerVersionShowsNothing() throws Exception {
        StubServer.setUpdate("1.0", false, false, false);
        MainActivity activity = Screen.launchHome();
        // The 3 s idle gives the update check time to answer before the test checks that neither
        // notice nor drawer row appeared.
        Screen.waitUntil(3000, () -> false);
        assertFalse(Screen.texts(openDrawer(activity)).contains("Update"));
        assertFalse(dialogShows("A new version is ready to install.") || dialogShows("A new version is available."));
        assertTrue(Screen.page(activity) instanceof SectionPagerFragment);
    }

    /** JOBS 26: a version name with a part that is not a number still lets the start go on home. */
    @Test
    public void suffixedVersionStillStarts() throws Exception {
        StubServer.setUpdate("1.1-beta", false, false, false);
        MainActivity activity = Screen.launchHome();
        // The start must still reach the home pager despite the version name.
        Screen.waitUntil(3000, () -> false);
        assertTrue(Screen.page(activity) instanceof SectionPagerFragment);
    }

    /** JOBS 26: with the market app to migrate to and downloads to take along, the drawer offers the upgrade: it downloads that app and opens the installer. */
    @Test
    public void migrationOffersUpgrade() throws Exception {
        StubServer.setUpdate("1.0", false, false, true);
        // Two download rows are saved before launch, so the migration has downloads to take along.
        for (String id : new String[]{"201", "202"}) {
            DownloadTable download = new DownloadTable();
            download.setFileId(id);
            download.setFamilyId("wallpapers");
            download.setStatus(3);
            download.save();
        }
        MainActivity activity = Screen.launchHome();
        assertTrue(Screen.waitUntil(10000, () -> dialogShows("Upgrade to the new app to get the latest features.")));
        View menu = openDrawer(activity);
        Screen.tap(activity, "Upgrade");
        Intent install = startedActivity();
        // The downloaded APK belongs to the other package, named with an _upgrade suffix.
        assertTrue(install.getData().getPath().endsWith("/.update/com.mobile9.market.ggs_upgrade.apk"));
        // The drawer's Upgrade row stays visible after it was tapped.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.upgrade).getVisibility());
    }

    /** JOBS 38: the home banner holds the ad stand-in; returns from file pages go on past the failed interstitial; tracking runs once; a hot app opens outside. */
    @Test
    public void adsAndTracking() throws Exception {
        MainActivity activity = Screen.launchHome();
        // The home banner container's first child must be the AerServ banner view.
        assertTrue(activity.bannerContainer.getChildAt(0) instanceof AerServBanner);
        // Five round trips to a file page and back. Along the way the interstitial is expected to
        // be created and to fail to load.
        for (int i = 1; i <= 5; i++) {
            tapCard(activity, "Sky Weather");
            assertTrue(Screen.waitUntil(10000, () -> Screen.page(activity) instanceof FileFragment));
            activity.onBackPressed();
            assertTrue(Screen.waitUntil(10000, () -> Screen.page(activity) instanceof SectionPagerFragment));
        }
        // The failed instance is kept by reference, so the check after idling can show it was
        // replaced.
        Object failed = ReflectionHelpers.getStaticField(Ad.class, "interstitial");
        assertNotNull(failed);
        assertFalse((Boolean) ReflectionHelpers.getStaticField(Ad.class, "interstitialLoaded"));
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS); // a failed preload is loaded anew
        assertNotSame(failed, ReflectionHelpers.getStaticField(Ad.class, "interstitial"));

        // Exactly one tracking service start is expected, and the next poll returns null.
        Intent track = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TorvitoAdTrackingService.class.getName(), track.getComponent().getClassName());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // The service is built from the same intent and must stop itself within 20 s, leaving
        // TORVITO_INSTALLED false in its preferences.
        ServiceController<TorvitoAdTrackingService> service = Robolectric.buildService(TorvitoAdTrackingService.class, track).create().startCommand(0, 1);
        assertTrue(Screen.waitUntil(20000, () -> shadowOf(service.get()).isStoppedBySelf()));
        assertFalse(service.get().getSharedPreferences("TorvitoAdFile", 0).getBoolean("TORVITO_INSTALLED", false));
        // With the flag set true, a second start must already have stopped itself right after
        // startCommand, without any wait.
        service.get().getSharedPreferences("TorvitoAdFile", 0).edit().putBoolean("TORVITO_INSTALLED", true).commit();
        ServiceController<TorvitoAdTrackingService> tracked = Robolectric.buildService(TorvitoAdTrackingService.class, track).create().startCommand(0, 2);
        assertTrue(shadowOf(tracked.get()).isStoppedBySelf());

        // A hot app's card opens an ACTION_VIEW store web link instead of a file page.
        tapCard(activity, "Map Buddy");
        Intent hot = startedActivity();
        assertEquals(Intent.ACTION_VIEW, hot.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.map_buddy", hot.getDataString());

        // Released, as when the app finishes, no pending reload builds an ad again.
        Ad.release();
        // Idling 20 s runs any reload that was still queued; both ad fields must stay null after
        // it.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertNull(ReflectionHelpers.getStaticField(Ad.class, "interstitial"));
        assertNull(ReflectionHelpers.getStaticField(Ad.class, "videoInterstitial"));
    }

    /** JOBS 41: a launch from the new app offers to uninstall the old package. */
    @Test
    public void oldPackageUninstallPrompt() throws Exception {
        StubServer.setUpdate("1.0", false, false, false);
        // The from_hydra extra names the old package, and the uninstall prompt is expected to
        // offer removing it.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("from_hydra", "com.example.old_store");
        MainActivity activity = Screen.launch(intent).get();
        assertTrue(Screen.waitUntil(30000, () -> dialogShows("You have upgraded to the new app. Uninstall the old one?")));
        Screen.answerDialog(DialogInterface.BUTTON_POSITIVE);
        Intent uninstall = startedActivity();
        // Answering yes starts ACTION_DELETE for package:<old package>.
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.old_store", uninstall.getDataString());
    }
}
