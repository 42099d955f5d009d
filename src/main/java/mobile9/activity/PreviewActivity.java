/*
 * Shows a swipeable preview of one gallery file, decoded from the "file_info" JSON extra. On the
 * first resume it runs a "prepare" task on the BackgroundWorker. runTask looks for a downloaded
 * copy: a wallpaper file, or the unzipped manga pages recorded in DownloadTable. onTaskResult then
 * fills the pager adapter from those local files or from the remote preview URLs, and jumps to the
 * requested page. Pager touches go through a GestureDetector so that vertical flings close the
 * screen, and the close button also closes it. Listeners are attached in onStart and removed in
 * onStop.
 */
package mobile9.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.facebook.appevents.AppEventsLogger;
import com.mobile9.cronus.R;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.vungle.publisher.VunglePub;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import mobile9.adapter.PreviewPagerAdapter;
import mobile9.adapter.model.PreviewItem;
import mobile9.backend.model.GalleryFile;
import mobile9.common.FileManager;
import mobile9.core.Analytics;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.core.BackgroundWorker$Callbacks;
import mobile9.core.Result;
import mobile9.database.DownloadTable;

public class PreviewActivity extends FragmentActivity implements View.OnClickListener, View.OnTouchListener, BackgroundWorker$Callbacks
{
    private GestureDetector gestureDetector;
    private Button closeButton;
    /**
     * galleryFile stays null when the extra is missing or parsing throws IllegalStateException.
     * onResume then finishes the activity before the prepare task is ever started.
     */
    private GalleryFile galleryFile;
    private BackgroundWorker worker;
    private PreviewPagerAdapter adapter;
    private ViewPager pager;
    private int position;
    /**
     * Set before the first dispatch so the prepare task runs once per activity instance, although
     * onResume runs each time the screen comes back.
     */
    private boolean prepared;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.worker = new BackgroundWorker(this);
        this.setContentView(R.layout.activity_preview);

        this.pager = (ViewPager)this.findViewById(R.id.pager);
        this.gestureDetector = new GestureDetector(this, new PreviewActivity$GestureListener(this));

        final Intent intent = this.getIntent();
        final String fileInfo;
        if ((fileInfo = intent.getStringExtra("file_info")) != null) {
            try {
                this.galleryFile = App.getGson().fromJson(fileInfo, GalleryFile.class);
            } catch (IllegalStateException ex) {}
        }

        // Defaults to page 0. It is applied only after the items are loaded in onTaskResult.
        this.position = intent.getIntExtra("position", 0);
        // The adapter starts empty; onTaskResult adds the pages and notifies it.
        this.pager.setAdapter((this.adapter = new PreviewPagerAdapter(this.getSupportFragmentManager())));
        this.closeButton = (Button)this.findViewById(R.id.close);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Attaching here and detaching in onStop keeps touch and click callbacks away from the
        // activity while it is not visible.
        this.pager.setOnTouchListener(this);
        this.closeButton.setOnClickListener(this);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        this.pager.setOnTouchListener(null);
        this.closeButton.setOnClickListener(null);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (this.galleryFile == null) {
            this.finish();
        }
        else {
            VunglePub.getInstance().onResume();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                AppEventsLogger.activateApp(this);
            }
            // A LinkedHashMap keeps the parameters in insertion order: file_id, then family_id.
            final LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();
            parameters.put("file_id", this.galleryFile.getFileId());
            parameters.put("family_id", this.galleryFile.getFamilyId());
            Analytics.trackScreen(this.getClass().getSimpleName(), parameters);
            if (!this.prepared) {
                this.prepared = true;
                this.worker.execute("prepare", null, this);
            }
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        VunglePub.getInstance().onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            AppEventsLogger.deactivateApp(this);
        }
    }
    
    // Looks up locally stored content for the file; null when previews must be loaded remotely.
    @Override
    public final Result runTask(final String key, final Bundle bundle) {
        if (key.equals("prepare")) {
            // Only runs after onResume has confirmed galleryFile is non-null. family must be
            // non-null too, because a String switch throws NullPointerException on null. Any
            // family other than the two cases falls through to the remote path.
            switch (this.galleryFile.family) {
                case "wallpapers": {
                    final File localFile = FileManager.getLocalFile(this.galleryFile);
                    if (localFile.exists()) {
                        // The result data is a File for wallpapers and a List of paths for manga.
                        // onTaskResult branches on exactly these two types.
                        return new Result(null, localFile);
                    }
                    break;
                }
                case "manga": {
                    // Takes the first DownloadTable row for this file id; no row means the manga
                    // has no local download.
                    final DownloadTable downloadTable = Select.from(DownloadTable.class).where(Condition.prop("file_id").eq(this.galleryFile.getFileId())).first();
                    if (downloadTable != null) {
                        final List<String> files = FileManager.getUnzippedFilePaths(this.galleryFile, downloadTable.getUnzippedFiles());
                        return new Result(null, files);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // A null result tells onTaskResult to build the pages from the remote preview URLs.
        return null;
    }
    
    @Override
    public final void onTaskResult(final String key, final Result result) {
        if (key.equals("prepare")) {
            // Remote path: build the pages from URLs carried in galleryFile itself.
            if (result == null) {
                if (galleryFile.previews != null && galleryFile.previews.length > 0) {
                    int n = 0;
                    final String[] previews;
                    for (int length = (previews = galleryFile.previews).length, i = 0; i < length; ++i) {
                        // Each thumbnail previews[i] is paired by index with full_previews[i], so
                        // full_previews must be at least as long as previews. For example, three
                        // previews produce three items using full_previews[0] to [2].
                        adapter.items.add(new PreviewItem(previews[i], galleryFile.full_previews[n++]));
                    }
                }
                else if (galleryFile.links != null && galleryFile.links.media != null) {
                    // Without previews, one page pairs the thumbnail with the media link. If
                    // neither exists, the adapter stays empty but is still notified.
                    adapter.items.add(new PreviewItem(galleryFile.thumb, galleryFile.links.media));
                }
                adapter.notifyDataSetChanged();
            }
            else {
                final Object data;
                if ((data = result.data) instanceof File) {
                    final File file = (File)data;
                    adapter.items.add(new PreviewItem(file));
                    adapter.notifyDataSetChanged();
                }
                else if (data instanceof List) {
                    final List list = (List)data;
                    // Sorts the local page paths with the adapter's IgnoreCaseComparator, so the
                    // pages appear in sorted order rather than in the order the unzip lookup
                    // returned them.
                    Collections.sort(list, new PreviewPagerAdapter.IgnoreCaseComparator(adapter));
                    // The cast relies on runTask putting only String paths in this list.
                    for (final String path : (List<String>)list) {
                        adapter.items.add(new PreviewItem(new File(path)));
                    }
                    adapter.notifyDataSetChanged();
                }
            }
            // Runs after every branch, including an empty adapter. Passing false jumps straight to
            // the page without a scroll animation.
            this.pager.setCurrentItem(this.position, false);
        }
    }
    
    @Override
    public void onClick(final View view) {
        if (view.getId() == R.id.close) {
            this.finish();
        }
    }
    
    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        // The detector's return value decides whether the touch counts as consumed by this
        // listener or still reaches the pager's own handling.
        return this.gestureDetector.onTouchEvent(motionEvent);
    }
}
