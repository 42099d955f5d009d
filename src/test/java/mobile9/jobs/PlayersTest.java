/*
 * Drives the app's media players under Robolectric: ringtone previews, audiobook tracks, video,
 * the manga reader and GIFs, plus their error paths. Each test launches home through Screen,
 * reaches a file page by tapping cards found by their visible text, and checks playback through
 * Robolectric shadows rather than real audio or video. The preview checks read the one MediaPlayer
 * held in a static field of AudioPlayer, so they see whichever source the app started last. A
 * download is run in the test thread by capturing the intent handed to DownloadService and
 * starting that service by hand; the saved DownloadTable row then yields the local file.
 * Activities the app starts (video, manga) are built by the test from the next started intent.
 */
package mobile9.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.felipecsl.gifimageview.library.GifImageView;
import com.mobile9.cronus.R;
import com.orm.SugarRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import mobile9.Screen;
import mobile9.activity.MainActivity;
import mobile9.activity.MangaActivity;
import mobile9.activity.VideoActivity;
import mobile9.backend.model.GalleryFile;
import mobile9.common.AudioPlayer;
import mobile9.common.FileManager;
import mobile9.common.Thumb;
import mobile9.core.App;
import mobile9.database.DownloadTable;
import mobile9.fragment.AudiobookFragment;
import mobile9.fragment.DownloadFragment;
import mobile9.fragment.FileFragment;
import mobile9.service.DownloadService;
import mobile9.view.MangaWebView;

/** JOBS 28-32: ringtone previews, audiobooks, video, the manga reader and GIFs, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest {

    /**
     * Base of every remote media source the previews and video are expected to use; tests append a
     * file name and compare the result with the player's data source.
     */
    private static final String MEDIA = "http://gallery.example/media/";

    /** The shared preview player (mobile9.common.AudioPlayer). */
    private static ShadowMediaPlayer player() {
        // Reads AudioPlayer's private static field by reflection on each call, so the shadow
        // returned is always that of the instance the field holds at that moment.
        return shadowOf((MediaPlayer) ReflectionHelpers.getStaticField(AudioPlayer.class, "mediaPlayer"));
    }

    /**
     * True only when the shared player reaches STARTED within 5 s and its source then equals the
     * given one; the source is compared once after the wait, so a player started on another source
     * fails at once.
     */
    private static boolean playing(String source) throws Exception {
        return Screen.waitUntil(5000, () -> player().getState() == ShadowMediaPlayer.State.STARTED)
                && DataSource.toDataSource(source).equals(player().getDataSource());
    }

    /** The view with the id in the card or row that shows the text. */
    private static View within(View root, String text, int id) {
        // Walks up from the view showing the text to the nearest ancestor that contains the id,
        // which scopes the lookup to one card or row; a window-wide id lookup would hit the first
        // card instead.
        View view = Screen.find(root, text);
        while (view != null && view.findViewById(id) == null) {
            // Stops at the top of the tree, where the parent is no longer a View, so a missing id
            // yields null rather than a cast failure.
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view == null ? null : view.findViewById(id);
    }

    /** Taps the button with the id in the card or row that shows the text. */
    private static void tapIn(MainActivity activity, String text, int id) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Lists load asynchronously, so this waits up to 15 s for the card; on failure the message
        // carries every text on screen.
        assertTrue(text + ": " + Screen.texts(activity), Screen.waitUntil(15000, () -> within(root, text, id) != null));
        within(root, text, id).performClick();
        // The never-true condition turns the wait into a plain pause of its full 200 ms, giving
        // the tap's posted work time to run.
        Screen.waitUntil(200, () -> false);
    }

    /** Opens the file page of the card in the home section tab. */
    private static View openFile(MainActivity activity, String tab, String name) throws Exception {
        // A null tab keeps the current page, for callers that have already opened a gallery list.
        if (tab != null) {
            Screen.tap(activity, tab);
        }
        tapIn(activity, name, R.id.tap);
        // The page counts as open only once its details show the "Description" text, not as soon
        // as the fragment is attached.
        assertTrue(name, Screen.waitUntil(15000, () -> Screen.page(activity) instanceof FileFragment
                && Screen.texts(activity).contains("Description")));
        return Screen.page(activity).getView();
    }

    /** Taps the file page's download button and runs the download the app hands to DownloadService. */
    private static void download(MainActivity activity) throws Exception {
        activity.findViewById(R.id.download).performClick();
        // One-element array so the lambda below can store the intent it finds.
        Intent[] intent = new Intent[1];
        assertTrue(Screen.waitUntil(5000, () -> {
            // Each poll consumes one started service; intents for other services are dropped and
            // polling goes on until DownloadService's arrives or 5 s pass.
            Intent next = shadowOf(activity.getApplication()).getNextStartedService();
            if (next != null && next.getComponent().getClassName().equals(DownloadService.class.getName())) {
                intent[0] = next;
            }
            return intent[0] != null;
        }));
        // Robolectric does not run services the app starts, so the captured intent is delivered by
        // hand with start id 1.
        Robolectric.buildService(DownloadService.class, intent[0]).create().startCommand(0, 1);
        // The download is taken as finished once DownloadService reports no download in progress.
        assertTrue(Screen.waitUntil(10000, () -> DownloadService.getDownloadInfos().isEmpty()));
        Screen.waitUntil(300, () -> false);
    }

    /**
     * Each DownloadTable row keeps its file as JSON; rows are parsed with the app's Gson and the
     * first whose name matches is returned, else the test fails.
     */
    private static GalleryFile downloaded(String name) {
        for (DownloadTable row : SugarRecord.listAll(DownloadTable.class)) {
            GalleryFile file = App.getGson().fromJson(row.getJsonData(), GalleryFile.class);
            if (file.name.equals(name)) {
                return file;
            }
        }
        throw new AssertionError("not downloaded: " + name);
    }

    /**
     * Consumes the next started activity and asserts its class, so calls must follow the order in
     * which the app started activities.
     */
    private static Intent startedActivity(MainActivity activity, Class<?> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * A null active network is what the app sees as offline; online is a connected Wi-Fi network.
     */
    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** JOBS 28: ringtone cards, the file page and the downloads list play and pause, with progress; the local copy wins. */
    @Test
    public void ringtonePreviewsPlayAndPause() throws Exception {
        // Every source reports a 3000 ms duration and takes 100 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
        MainActivity activity = Screen.launchHome();
        View root = activity.getWindow().getDecorView();
        Screen.tap(activity, "Ringtones");
        tapIn(activity, "Soft Piano", R.id.media);
        assertTrue(playing(MEDIA + "302.wav"));
        // The card's time label counts up from the start, so within 3 s it must read 00:01.
        assertTrue(Screen.waitUntil(3000, () -> "00:01".equals(((TextView) within(root, "Soft Piano", R.id.duration)).getText().toString())));
        // The card's progress bar runs in milliseconds, its maximum being the 3000 ms duration.
        assertEquals(3000, ((ProgressBar) within(root, "Soft Piano", R.id.progress)).getMax());
        tapIn(activity, "Soft Piano", R.id.media);
        // A second tap on the playing card pauses the shared player instead of restarting it.
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        tapIn(activity, "Morning Bell", R.id.media);
        // A tap on another card switches the one shared player to that card's source.
        assertTrue(playing(MEDIA + "301.wav"));
        // The card that lost the player goes back to showing its full length, 3000 ms as 00:03.
        assertEquals("00:03", ((TextView) within(root, "Soft Piano", R.id.duration)).getText().toString());

        // With data saving off, the file page plays its ringtone by itself; its button pauses it.
        Thumb.setDataSavingMode(0); // the first-run answer "no", which a later launch in this JVM is not asked
        // With data saving off, merely opening the file page starts its ringtone.
        View page = openFile(activity, "Ringtones", "Morning Bell");
        assertTrue(playing(MEDIA + "301.wav"));
        ProgressBar progress = page.findViewById(R.id.ringtones_progress);
        // The page's own progress bar must appear and advance past zero.
        assertTrue(Screen.waitUntil(3000, () -> progress.isShown() && progress.getProgress() > 0));
        page.findViewById(R.id.ringtones_media).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());

        // Downloaded, it plays from the downloads list, from the local copy.
        download(activity);
        // Opened without animation; computeScroll below steps the drawer while the downloads page
        // loads.
        activity.drawerLayout.openDrawer(GravityCompat.START, false);
        tapIn(activity, "Downloads", R.id.tap);
        assertTrue(Screen.waitUntil(5000, () -> {
            activity.drawerLayout.computeScroll();
            return Screen.page(activity) instanceof DownloadFragment && Screen.texts(activity).contains("Ringtones");
        }));
        // The downloads page groups files by category; the Ringtones row opens that group.
        tapIn(activity, "Ringtones", R.id.tap);
        tapIn(activity, "Morning Bell", R.id.media);
        // Played from the downloaded file's path, not from the remote source.
        assertTrue(playing(FileManager.getLocalFile(downloaded("Morning Bell")).getAbsolutePath()));
    }

    /** JOBS 29: the downloaded audiobook lists its tracks in order with their durations; a track plays and pauses. */
    @Test
    public void audiobookListsAndPlaysTracks() throws Exception {
        // The player's duration is irrelevant here; the durations listed come from the metadata
        // set below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 100));
        MainActivity activity = Screen.launchHome();
        openFile(activity, "Media", "Sea Stories");
        download(activity);
        // The tracks sit in the folder of the book's downloaded file.
        java.io.File dir = FileManager.getLocalFile(downloaded("Sea Stories")).getParentFile();
        // Numbered without padding, as many books are, the tracks still go 1, 2, 10.
        assertTrue(new java.io.File(dir, "02_sea_stories.wav").renameTo(new java.io.File(dir, "2_sea_stories.wav"))
                && new java.io.File(dir, "03_sea_stories.wav").renameTo(new java.io.File(dir, "10_sea_stories.wav")));
        List<String> tracks = new ArrayList<>();
        // Durations grow by a second per track: sizes 1, 2 and 3 give 61000, 62000 and 63000 ms,
        // shown as 01:01, 01:02 and 01:03, so each row's time identifies its track.
        for (String name : new String[]{"01_sea_stories.wav", "2_sea_stories.wav", "10_sea_stories.wav"}) {
            tracks.add(new java.io.File(dir, name).getAbsolutePath());
            ShadowMediaMetadataRetriever.addMetadata(tracks.get(tracks.size() - 1), MediaMetadataRetriever.METADATA_KEY_DURATION,
                    String.valueOf(60000 + 1000 * tracks.size()));
        }
        Screen.tap(activity, "Play");
        // The page is ready once "10_..." is listed third; a plain text sort would put "10" before
        // "2", so this proves numeric ordering.
        assertTrue(Screen.waitUntil(5000, () -> Screen.page(activity) instanceof AudiobookFragment
                && Screen.texts(activity).contains("3. 10_sea_stories.wav")));
        List<String> texts = Screen.texts(activity);
        // Besides order, 01:02 must be the text right after track 2's title, showing each duration
        // sits in its own row.
        assertTrue(texts.toString(), texts.indexOf("1. 01_sea_stories.wav") < texts.indexOf("2. 2_sea_stories.wav")
                && texts.indexOf("01:02") == texts.indexOf("2. 2_sea_stories.wav") + 1 && texts.contains("01:03"));
        tapIn(activity, "2. 2_sea_stories.wav", R.id.media);
        assertTrue(playing(tracks.get(1)));
        tapIn(activity, "2. 2_sea_stories.wav", R.id.media);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
    }

    /** JOBS 30: the video button streams the video and closes at its end; a downloaded video is watched from its file, and an error closes it. */
    @Test
    public void videoPlaysStreamAndDownloadedFile() throws Exception {
        MainActivity activity = Screen.launchHome();
        Screen.tap(activity, "Media");
        tapIn(activity, "Popular Videos", R.id.tap);
        // The video button starts VideoActivity; the short pause lets the start be recorded.
        openFile(activity, null, "Dancing Cat").findViewById(R.id.video_media).performClick();
        Screen.waitUntil(300, () -> false);
        // The activity is built from the intent the app started, as Robolectric does not launch
        // it.
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, startedActivity(activity, VideoActivity.class)).setup().get();
        ShadowVideoView view = shadowOf((VideoView) video.findViewById(R.id.video));
        assertEquals(MEDIA + "403.mp4", view.getVideoURIString());
        // The shadow video view never prepares by itself, so its prepared listener is called
        // directly.
        view.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, view.getCurrentVideoState());
        assertEquals(View.GONE, video.findViewById(R.id.loading_indicator).getVisibility());
        // Reaching the end of the video must close the activity.
        view.getOnCompletionListener().onCompletion(null);
        assertTrue(video.isFinishing());

        // Back leaves the file page for the gallery list, so the next file opens with no tab tap.
        activity.onBackPressed();
        openFile(activity, null, "Waves Loop");
        download(activity);
        Screen.tap(activity, "Play");
        video = Robolectric.buildActivity(VideoActivity.class, startedActivity(activity, VideoActivity.class)).setup().get();
        view = shadowOf((VideoView) video.findViewById(R.id.video));
        assertEquals(FileManager.getLocalFile(downloaded("Waves Loop")).getAbsolutePath(), view.getVideoURIString());
        // An error on the downloaded file must show the playback error toast and close the player.
        view.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        assertEquals(video.getString(R.string.playback_error), ShadowToast.getTextOfLatestToast());
        assertTrue(video.isFinishing());
    }

    /** The loaded pages of the manga reader (the HTML of each page's web view). */
    private static List<String> mangaPages(MangaActivity manga) {
        List<String> pages = new ArrayList<>();
        collectPages(manga.getWindow().getDecorView(), pages);
        return pages;
    }

    /**
     * Depth-first walk that collects the HTML last loaded into each MangaWebView; web views that
     * have loaded nothing add no entry.
     */
    private static void collectPages(View view, List<String> pages) {
        if (view instanceof MangaWebView && shadowOf((MangaWebView) view).getLastLoadDataWithBaseURL() != null) {
            pages.add(shadowOf((MangaWebView) view).getLastLoadDataWithBaseURL().data);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectPages(((ViewGroup) view).getChildAt(i), pages);
            }
        }
    }

    /** JOBS 31: a chapter opens the reader one page at a time; a tap toggles the toolbar; the last page reads the next chapter, the latest none. */
    @Test
    public void mangaReaderPagesAndNextChapter() throws Exception {
        MainActivity activity = Screen.launchHome();
        View page = openFile(activity, "Books", "Sea Knight");
        RecyclerView list = page.findViewById(R.id.list);
        // Scrolls to the end so the volume rows are bound to views before they are looked up.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        tapIn(activity, "Volume 1", R.id.tap); // volumes and chapters newest first: the latest volume is open
        // Scrolls again because opening the volume adds its chapter rows at the end.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        tapIn(activity, "Chapter 2", R.id.tap);
        ActivityController<MangaActivity> reader = Robolectric.buildActivity(MangaActivity.class, startedActivity(activity, MangaActivity.class)).setup();
        MangaActivity manga = reader.get();
        ViewPager pager = manga.findViewById(R.id.pager);
        // Four pages for this chapter: its images plus a last page that offers the next chapter.
        assertTrue(Screen.waitUntil(10000, () -> pager.getAdapter().getCount() == 4));
        assertEquals("Sea Knight - Chapter 2", manga.getSupportActionBar().getTitle().toString());
        Screen.waitUntil(300, () -> false);
        // The first loaded page must show the chapter's first image.
        assertTrue(mangaPages(manga).toString(), mangaPages(manga).get(0).contains("http://gallery.example/img/m/501_2_1.png"));

        reader.pause().resume(); // a screen over it for a moment: taps and reads still reach the reader
        View web = manga.findViewById(R.id.web);
        // Two taps in turn: the first hides the toolbar, the second shows it again.
        for (boolean shown : new boolean[]{false, true}) {
            long now = SystemClock.uptimeMillis();
            // Down and up at the same point 50 ms apart make a tap, not a drag.
            web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            web.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
            assertTrue(Screen.waitUntil(2000, () -> manga.getSupportActionBar().isShowing() == shown));
        }

        // The last page offers the next chapter and its Read button.
        pager.setCurrentItem(3);
        Screen.waitUntil(300, () -> false);
        assertTrue(Screen.texts(manga).contains("Chapter 3"));
        Screen.tap(manga, "Read");
        assertTrue(Screen.waitUntil(10000, () -> "Sea Knight - Chapter 3".equals(String.valueOf(manga.getSupportActionBar().getTitle()))
                && mangaPages(manga).stream().anyMatch(p -> p.contains("http://gallery.example/img/m/501_3_1.png"))));
        // The latest chapter gets no next-chapter page, so its reader holds only 3 pages.
        assertEquals(3, ((ViewPager) manga.findViewById(R.id.pager)).getAdapter().getCount());
    }

    /** JOBS 32: the GIF button loads the GIF and animates it in place. */
    @Test
    public void gifAnimatesInPlace() throws Exception {
        MainActivity activity = Screen.launchHome();
        // Path "Popular Wallpapers/2" opens the second file of that gallery, asserted below to be
        // the GIF.
        View page = FilePageTest.open(activity, "Wallpapers", "Popular Wallpapers/2").getView();
        assertEquals("Rain Drops", ((FileFragment) Screen.page(activity)).galleryFile.name);
        assertTrue(page.findViewById(R.id.gif_btn).isShown());
        page.findViewById(R.id.gif_btn).performClick();
        GifImageView gif = page.findViewById(R.id.gif);
        // Success means the GIF view is visible and animating, with its button and spinner hidden.
        assertTrue(Screen.waitUntil(5000, () -> gif.isAnimating() && gif.isShown()));
        assertEquals(View.GONE, page.findViewById(R.id.gif_btn).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.loading_indicator).getVisibility());
    }

    /** JOBS 28, 31, 32 errors: a player error or no network says so; a failed GIF fetch brings its button back; the reader offline offers retry. */
    @Test
    public void playerErrors() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
        MainActivity activity = Screen.launchHome();
        Screen.tap(activity, "Ringtones");
        tapIn(activity, "Soft Piano", R.id.media);
        assertTrue(playing(MEDIA + "302.wav"));
        player().setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as on a device: a player in error starts no more
        // An IO error must be reported as a network problem.
        player().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals(activity.getString(R.string.audio_player_error_network), ShadowToast.getTextOfLatestToast());
        tapIn(activity, "Soft Piano", R.id.media);
        // The same card plays again after the error, so the error does not stick to it.
        assertTrue(playing(MEDIA + "302.wav"));
        setOnline(false);
        tapIn(activity, "Morning Bell", R.id.media);
        // Offline, the tap shows the offline message and leaves the player idle, without loading
        // the source.
        assertEquals(activity.getString(R.string.audio_player_error_offline), ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowMediaPlayer.State.IDLE, player().getState());
        setOnline(true);

        View page = FilePageTest.open(activity, "Wallpapers", "Popular Wallpapers/2").getView();
        String server = System.getProperty("mobile9.server");
        // Points the app at loopback port 1, where nothing listens, so the GIF fetch fails; the
        // finally block restores the server for later steps.
        System.setProperty("mobile9.server", "http://127.0.0.1:1");
        try {
            page.findViewById(R.id.gif_btn).performClick();
            // The button hides at once on the tap and must come back within 5 s once the fetch
            // fails.
            assertEquals(View.GONE, page.findViewById(R.id.gif_btn).getVisibility());
            assertTrue(Screen.waitUntil(5000, () -> page.findViewById(R.id.gif_btn).isShown()));
        } finally {
            System.setProperty("mobile9.server", server);
        }
        activity.onBackPressed();

        View manga = openFile(activity, "Books", "Sea Knight");
        setOnline(false);
        // For a manga file this button opens the reader, built below from the started intent.
        manga.findViewById(R.id.download).performClick();
        ActivityController<MangaActivity> controller = Robolectric.buildActivity(MangaActivity.class, startedActivity(activity, MangaActivity.class)).setup();
        MangaActivity reader = controller.get();
        // Offline, the reader shows its error view instead of pages.
        assertTrue(Screen.waitUntil(5000, () -> reader.findViewById(R.id.error).isShown()));
        controller.pause().resume(); // loads again on resume, and fails again
        assertTrue(Screen.waitUntil(5000, () -> reader.findViewById(R.id.error).isShown()));
        setOnline(true);
        reader.findViewById(R.id.retry).performClick();
        // Once online, a retry must load at least one page.
        assertTrue(Screen.waitUntil(10000, () -> !mangaPages(reader).isEmpty()));
    }
}
