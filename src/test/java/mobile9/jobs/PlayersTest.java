package mobile9.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;

import com.mobile9.cronus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import mobile9.Screen;
import mobile9.activity.MainActivity;
import mobile9.common.AudioPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayersTest {

    /** The shared preview player. */
    private static ShadowMediaPlayer player() {
        return shadowOf((MediaPlayer) ReflectionHelpers.getStaticField(AudioPlayer.class, "mediaPlayer"));
    }

    /** The card (or row) around the shown text that holds a view with the id. */
    private static View within(View root, String text, int id) {
        View view = Screen.find(root, text);
        while (view != null && view.findViewById(id) == null) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view == null ? null : view.findViewById(id);
    }

    @Test
    public void ringtonePreviews() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
        MainActivity activity = Screen.launchHome();
        Screen.tap(activity, "Ringtones");
        View root = activity.getWindow().getDecorView();
        Screen.waitUntil(10000, () -> within(root, "Soft Piano", R.id.media) != null);
        System.out.println("RING " + Screen.texts(activity));
        within(root, "Soft Piano", R.id.media).performClick();
        Screen.waitUntil(1500, () -> false);
        System.out.println("SRC " + player().getDataSource() + " " + player().getState());
        System.out.println("RING2 " + Screen.texts(activity));
    }

    private static void open(MainActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Screen.waitUntil(10000, () -> within(root, name, R.id.tap) != null);
        within(root, name, R.id.tap).performClick();
        Screen.waitUntil(3000, () -> !(Screen.page(activity) instanceof mobile9.fragment.SectionPagerFragment));
    }

    /** Runs the download the app asked for in DownloadService and waits for its end. */
    private static void runDownload(MainActivity activity) throws Exception {
        android.content.Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        System.out.println("SERVICE " + intent);
        org.robolectric.Robolectric.buildService(mobile9.service.DownloadService.class, intent).create().startCommand(0, 1);
        Screen.waitUntil(5000, () -> mobile9.service.DownloadService.getDownloadInfos().isEmpty());
        Screen.waitUntil(500, () -> false);
    }

    @Test
    public void exploreAudiobook() throws Exception {
        MainActivity activity = Screen.launchHome();
        Screen.tap(activity, "Media");
        open(activity, "Sea Stories");
        Screen.waitUntil(3000, () -> activity.findViewById(R.id.download) != null);
        System.out.println("AB FILE " + Screen.page(activity) + Screen.texts(activity));
        activity.findViewById(R.id.download).performClick();
        runDownload(activity);
        System.out.println("AB DL " + Screen.texts(activity));
        Screen.tap(activity, "Listen");
        Screen.waitUntil(3000, () -> false);
        System.out.println("AB LIST " + Screen.page(activity) + Screen.texts(activity));
    }

    @Test
    public void exploreVideoGif() throws Exception {
        MainActivity activity = Screen.launchHome();
        Screen.tap(activity, "Media");
        open(activity, "Waves Loop");
        Screen.waitUntil(3000, () -> activity.findViewById(R.id.video_media) != null);
        System.out.println("V FILE " + Screen.page(activity) + Screen.texts(activity));
        activity.findViewById(R.id.video_media).performClick();
        Screen.waitUntil(1000, () -> false);
        System.out.println("V NEXT " + shadowOf(activity).getNextStartedActivity());
        activity.onBackPressed();
        Screen.waitUntil(1000, () -> false);
        open(activity, "Dancing Cat");
        Screen.waitUntil(3000, () -> activity.findViewById(R.id.gif_btn) != null);
        System.out.println("G FILE " + Screen.page(activity) + Screen.texts(activity));
        activity.findViewById(R.id.gif_btn).performClick();
        Screen.waitUntil(3000, () -> false);
        System.out.println("G AFTER " + Screen.texts(activity));
    }

    @Test
    public void exploreManga() throws Exception {
        MainActivity activity = Screen.launchHome();
        Screen.tap(activity, "Books");
        open(activity, "Sea Knight");
        Screen.waitUntil(3000, () -> false);
        System.out.println("M FILE " + Screen.page(activity) + Screen.texts(activity));
        Screen.tap(activity, "Chapter 1");
        Screen.waitUntil(1000, () -> false);
        System.out.println("M NEXT " + shadowOf(activity).peekNextStartedActivity());
    }
}
