package mobile9.jobs;

import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import com.mobile9.cronus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import mobile9.Screen;
import mobile9.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class MemberTest {

    /** Taps the toolbar's drawer button, as a person opens the menu. */
    static View openDrawer(MainActivity activity) throws Exception {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // The drawer slides on drawn frames, which Robolectric doesn't draw by itself.
        View decor = activity.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        Screen.waitUntil(3000, () -> {
            decor.draw(canvas);
            return activity.drawerLayout.isDrawerOpen(GravityCompat.START);
        });
        return activity.getSupportFragmentManager().findFragmentById(R.id.menu).getView();
    }

    @Test
    public void explore() throws Exception {
        long t0 = System.currentTimeMillis();
        MainActivity activity = Screen.launchHome();
        System.out.println("LAUNCH ms " + (System.currentTimeMillis() - t0));
        System.out.println("PREFS " + PreferenceManager.getDefaultSharedPreferences(activity).getAll());
        View menu = openDrawer(activity);
        Screen.waitUntil(2000, () -> false);
        Toolbar tb = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < tb.getChildCount(); i++) System.out.println("TB " + tb.getChildAt(i));
        System.out.println("OPEN " + activity.drawerLayout.isDrawerOpen(GravityCompat.START) + " vis " + menu.getVisibility() + " shown " + menu.isShown() + " lock " + activity.drawerLayout.getDrawerLockMode(GravityCompat.START));
        System.out.println("OPEN2 " + activity.drawerLayout.isDrawerOpen(GravityCompat.START) + " vis " + menu.getVisibility() + " shown " + menu.isShown());
        System.out.println("MENUV " + menu + " " + Screen.texts(menu));
        System.out.println("MENU " + Screen.texts(menu));
        System.out.println("PREFS " + PreferenceManager.getDefaultSharedPreferences(activity).getAll());
        System.out.println("ACT " + org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity());
        System.out.println("SVC " + org.robolectric.Shadows.shadowOf(activity).getNextStartedService());
    }
}
