package mobile9;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mobile9.cronus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import mobile9.activity.MainActivity;
import mobile9.server.StubServer;

/**
 * The start, run by {@link Launch}: MainActivity against the API stand-in until the home screen shows,
 * then the screen as a PNG and its texts. Its name keeps it out of the unit test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    /** True when the home section pager shows its tabs and a filled section list. */
    static boolean homeShown(MainActivity activity) {
        TabLayout tabs = activity.findViewById(R.id.tab_strip);
        RecyclerView list = activity.findViewById(R.id.list);
        return tabs != null && tabs.isShown() && tabs.getTabCount() > 0
                && list != null && list.isShown() && list.getChildCount() > 1;
    }

    @Test
    public void start() throws Exception {
        StubServer server = Screen.startServer();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            final MainActivity activity = controller.get();
            // The first run asks whether to save data; the start answers no, as a person may.
            boolean shown = Screen.waitUntil(30000, () -> Screen.answerDialog(DialogInterface.BUTTON_NEGATIVE) || homeShown(activity))
                    && Screen.waitUntil(30000, () -> homeShown(activity));
            Screen.closeDrawer(activity); // it shows itself on a first launch; a person closes it
            Screen.waitUntil(1500, () -> false);
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File out = new File(System.getProperty("shot.file", "start.png")).getAbsoluteFile();
            try (OutputStream os = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("screen " + bitmap.getWidth() + "x" + bitmap.getHeight() + " -> " + out);
            for (String text : Screen.texts(activity)) {
                System.out.println("  " + text);
            }
            System.out.println(shown ? "home screen shown" : "home screen NOT shown");
            assertTrue(shown);
        } finally {
            server.stop();
        }
    }
}
