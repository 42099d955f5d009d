/*
 * Checks start-up under Robolectric on the JVM: it launches the home screen through the Screen
 * helper, then asserts on the page shown, the tab strip and the visible texts.
 */
package mobile9.jobs;

import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;

import com.mobile9.cronus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import mobile9.Screen;
import mobile9.activity.MainActivity;
import mobile9.fragment.SectionPagerFragment;

/** JOBS 1: the launch goes through the splash to the home sections filled from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchShowsHomeSections() throws Exception {
        MainActivity activity = Screen.launchHome();
        assertTrue(Screen.page(activity) instanceof SectionPagerFragment);
        TabLayout tabs = activity.findViewById(R.id.tab_strip);
        assertTrue(tabs.getTabCount() >= 2);
        List<String> texts = Screen.texts(activity);
        // Passing the list as the assertion message shows every visible text when either title is
        // missing.
        assertTrue(texts.toString(), texts.contains("Wallpapers") && texts.contains("Popular Apps"));
    }
}
