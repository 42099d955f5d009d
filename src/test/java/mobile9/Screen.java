package mobile9;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import com.mobile9.cronus.R;

import mobile9.activity.MainActivity;
import mobile9.server.StubServer;

/** What the start and the job tests share: the stand-in server, the main looper loop, the texts on screen. */
public class Screen {

    private static StubServer server;

    /** Starts the API stand-in on a free loopback port and points the app at it. */
    public static StubServer startServer() throws Exception {
        StubServer server = StubServer.start();
        System.setProperty("mobile9.server", server.baseUrl());
        return server;
    }

    /** The one stand-in of this test run, started on first use: not premium, no member, no landing. */
    public static StubServer server() throws Exception {
        if (server == null) {
            server = startServer();
        }
        StubServer.setPremium(false);
        StubServer.setMember(null);
        StubServer.setLanding(false);
        return server;
    }

    /**
     * Launches MainActivity with the intent (null: a plain launch) against the stand-in on a phone whose storage is
     * mounted, answers the first-run question no, closes the drawer that shows itself until it is learned and taps away
     * the tab tooltip that then shows.
     */
    public static ActivityController<MainActivity> launch(Intent intent) throws Exception {
        server();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitUntil(10000, () -> answerDialog(DialogInterface.BUTTON_NEGATIVE));
        if (closeDrawer(controller.get()) && controller.get().tooltip.isShown()) {
            controller.get().tooltipContent.performClick(); // the tab tooltip that follows, tapped away
            // The toolbar scrolls again: the list takes that room once the app bar is laid out anew, as its next change brings.
            controller.get().appBarLayout.requestLayout();
        }
        return controller;
    }

    /** Waits for the drawer to show itself, unless it is learned, and closes it as a tap beside it does; true when it showed. */
    public static boolean closeDrawer(MainActivity activity) throws Exception {
        DrawerLayout drawer = activity.drawerLayout;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // computeScroll moves the drawer on, as drawing a frame does on a phone.
        waitUntil(5000, () -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START) || prefs.getBoolean("navigation_drawer_learned", false);
        });
        if (!drawer.isDrawerOpen(GravityCompat.START)) {
            return false;
        }
        drawer.closeDrawers();
        return waitUntil(5000, () -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(GravityCompat.START); // false once its listeners have heard it closed
        });
    }

    /** Launches the app and waits for the home screen. */
    public static MainActivity launchHome() throws Exception {
        return home().get();
    }

    /** Launches the app and waits for the home screen; the controller pauses and resumes it as another screen over it does. */
    public static ActivityController<MainActivity> home() throws Exception {
        ActivityController<MainActivity> controller = launch(null);
        MainActivity activity = controller.get();
        if (!waitUntil(30000, () -> StartScreen.homeShown(activity))) {
            throw new AssertionError("home screen not shown: " + texts(activity));
        }
        return controller;
    }

    /** The page in the main container. */
    public static Fragment page(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The first shown view under root whose text equals the given text, or null. */
    public static View find(View root, String text) {
        if (!root.isShown()) {
            return null;
        }
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for a view with the text and taps it, or its nearest clickable parent, as a person would. */
    public static void tap(Activity activity, String text) throws Exception {
        View root = activity.getWindow().getDecorView();
        if (!waitUntil(15000, () -> find(root, text) != null)) {
            throw new AssertionError("no \"" + text + "\" on screen: " + texts(activity));
        }
        View view = find(root, text);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        waitUntil(200, () -> false);
    }

    /** Runs the main looper, its clock going on with real time, until the condition holds, at most the given milliseconds; true when it held. */
    public static boolean waitUntil(long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Presses a button of the alert dialog on screen, if one shows; true when it did. */
    public static boolean answerDialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
            ((AlertDialog) dialog).getButton(which).performClick();
            return true;
        }
        return false;
    }

    /** The texts of every shown TextView, in view order. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
