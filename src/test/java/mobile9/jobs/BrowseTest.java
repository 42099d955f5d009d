package mobile9.jobs;

import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mobile9.cronus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mobile9.Screen;
import mobile9.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /** The shown view of the pager's current page (the page itself when it has no pager). */
    static View current(MainActivity activity) {
        Fragment page = Screen.page(activity);
        ViewPager pager = page.getView().findViewById(R.id.pager);
        if (pager == null) {
            return page.getView();
        }
        for (Fragment f : page.getChildFragmentManager().getFragments()) {
            if (f.getView() != null && f.getView().getParent() == pager && f.getUserVisibleHint()) {
                return f.getView();
            }
        }
        return null;
    }

    /** The first shown view under root whose trimmed text is the text. */
    static View find(View root, String text) {
        if (root == null || !root.isShown()) {
            return null;
        }
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()).trim())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the text on the current page (tabs: anywhere): its cell's tap view or its clickable parent. */
    static void press(MainActivity activity, String text) throws Exception {
        View[] hit = new View[1];
        if (!Screen.waitUntil(15000, () -> (hit[0] = find(current(activity), text)) != null
                || (hit[0] = find(activity.tabLayout, text)) != null)) {
            throw new AssertionError("no \"" + text + "\" in " + Screen.texts(current(activity)));
        }
        View view = hit[0];
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
            View tap = view.findViewById(R.id.tap);
            if (tap != null) {
                view = tap;
                break;
            }
        }
        view.performClick();
        Screen.waitUntil(300, () -> false);
    }

    static void scrollDown(MainActivity activity) throws Exception {
        RecyclerView list = current(activity).findViewById(R.id.list);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        Screen.waitUntil(500, () -> false);
    }

    static void pressScrolling(MainActivity activity, String text) throws Exception {
        RecyclerView list = current(activity).findViewById(R.id.list);
        for (int i = 0; i < 40 && find(current(activity), text) == null; i++) {
            list.scrollBy(0, 200);
            Screen.waitUntil(100, () -> false);
        }
        press(activity, text);
    }

    @Test
    public void explore() throws Exception {
        long t = System.currentTimeMillis();
        MainActivity activity = Screen.launchHome();
        System.out.println("LAUNCH " + (System.currentTimeMillis() - t));
        pressScrolling(activity, "Starter Apps");
        Screen.waitUntil(2000, () -> false);
        System.out.println("PAGE " + Screen.page(activity) + " TITLE " + activity.toolbar.getTitle() + " CUR8 " + Screen.texts(current(activity)));
        activity.onBackPressed();
        press(activity, "Books");
        Screen.waitUntil(2000, () -> false);
        System.out.println("TITLE " + activity.toolbar.getTitle() + " CUR3 " + Screen.texts(current(activity)));
        press(activity, "Newest");
        Screen.waitUntil(2000, () -> false);
        System.out.println("PAGE " + Screen.page(activity) + " TITLE " + activity.toolbar.getTitle() + " CUR4 " + Screen.texts(current(activity)) + " ALL " + Screen.texts(activity));
        press(activity, "Categories");
        Screen.waitUntil(2000, () -> false);
        System.out.println("CUR5 " + Screen.texts(current(activity)));
        press(activity, "City Cat");
        Screen.waitUntil(3000, () -> false);
        System.out.println("PAGE " + Screen.page(activity) + " TITLE " + activity.toolbar.getTitle() + " CUR6 " + Screen.texts(current(activity)));
        t = System.currentTimeMillis();
        activity = Screen.launchHome();
        System.out.println("LAUNCH2 " + (System.currentTimeMillis() - t)+ " TITLE " + activity.toolbar.getTitle());
    }
}
