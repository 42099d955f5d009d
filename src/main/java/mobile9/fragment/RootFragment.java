package mobile9.fragment;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.Toast;

import com.mobile9.cronus.R;

/**
 * Back press handling shared by root screens.
 */
public class RootFragment {

    /**
     * Static, so one pending exit is shared by all root screens until the 2500 ms timer clears it.
     */
    static boolean exitPending;

    /**
     * Handles drawer and double tap exit for root fragments.
     *
     * @return true if the key press has been handled, false otherwise
     */
    public static boolean handleBackPress(Activity activity, DrawerLayout drawerLayout) {
        if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
            // The user must double tap to exit the app
            if (exitPending) {
                // Returning false hands the second press within the window back to the caller's
                // default back action.
                return false;
            }

            exitPending = true;
            Toast.makeText(activity, R.string.tap_back_again_exit, Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2500);
        }
        else {
            drawerLayout.closeDrawers();
        }
        return true;
    }

    public interface Listener {

        boolean isDrawerOpen();

        boolean isRootScreen();
    }
}
