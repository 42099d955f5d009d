/*
 * Plays one media file, decoded from the "file_info" JSON extra, in a VideoView, and closes when
 * playback completes, fails, or no file was given. onStart chooses the source and wires the
 * MediaPlayer listeners, onPrepared hides the spinner and starts playback, and onStop unhooks the
 * listeners. The restarted flag, set in onRestart, stops onStart from loading the video again when
 * the activity returns from being stopped. Resume and pause also drive Vungle, Facebook app events
 * and screen tracking.
 */
package mobile9.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.facebook.appevents.AppEventsLogger;
import com.mobile9.cronus.R;
import com.vungle.publisher.VunglePub;

import java.util.LinkedHashMap;

import mobile9.backend.model.File;
import mobile9.common.FileManager;
import mobile9.core.Analytics;
import mobile9.core.App;

public class VideoActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener
{
    private VideoView videoView;
    private ProgressBar loadingIndicator;
    /**
     * Stays null when the extra is missing or parsing throws IllegalStateException. onStart then
     * sets no source, and onResume finishes the activity.
     */
    private File mediaFile;
    /**
     * Set by onRestart, which Android calls just before onStart only when a stopped activity comes
     * back. onStart clears it once it has been consumed.
     */
    private boolean restarted;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_video);

        final String fileInfo;
        if ((fileInfo = this.getIntent().getStringExtra("file_info")) != null) {
            try {
                this.mediaFile = App.getGson().fromJson(fileInfo, File.class);
            } catch (IllegalStateException ex) {}
        }

        this.videoView = (VideoView)this.findViewById(R.id.video);
        this.loadingIndicator = (ProgressBar)this.findViewById(R.id.loading_indicator);
    }

    // Plays the downloaded copy when present, otherwise streams the remote media.
    @Override
    protected void onStart() {
        super.onStart();
        // On a restart the earlier URI and controller are kept; only the listeners below are
        // attached again, since onStop removed them.
        if (this.restarted) {
            this.restarted = false;
        }
        else if (this.mediaFile != null) {
            final java.io.File localFile = FileManager.getLocalFile(this.mediaFile);
            if (localFile.exists()) {
                // A local file path is used as-is through Uri.parse.
                this.videoView.setVideoURI(Uri.parse(localFile.getAbsolutePath()));
            }
            else {
                // When there is no local copy, links.media must be set so the video can be
                // streamed.
                this.videoView.setVideoURI(Uri.parse(this.mediaFile.links.media));
            }
            // A new controller anchored to the video view gives the user play, pause and seek
            // controls.
            final MediaController mediaController = new MediaController(this);
            mediaController.setAnchorView(this.videoView);
            this.videoView.setMediaController(mediaController);
        }
        this.videoView.setOnPreparedListener(this);
        this.videoView.setOnErrorListener(this);
        this.videoView.setOnCompletionListener(this);
        // The indicator stays up until onPrepared hides it.
        this.loadingIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        this.restarted = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.videoView.setOnPreparedListener(null);
        this.videoView.setOnErrorListener(null);
        this.videoView.setOnCompletionListener(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Playback is stopped only if it is still running when the activity is destroyed.
        if (this.videoView.isPlaying()) {
            this.videoView.stopPlayback();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.mediaFile == null) {
            this.finish();
        }
        else {
            VunglePub.getInstance().onResume();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                AppEventsLogger.activateApp(this);
            }
            final LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();
            parameters.put("file_id", this.mediaFile.getFileId());
            Analytics.trackScreen(this.getClass().getSimpleName(), parameters);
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

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        // Hides the indicator that onStart showed, then starts playback as soon as the source is
        // ready.
        this.loadingIndicator.setVisibility(View.GONE);
        this.videoView.start();
    }

    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        Toast.makeText(this, R.string.playback_error, Toast.LENGTH_SHORT).show();
        this.finish();
        // Returning true marks the error as handled, so the player's default error handling is
        // skipped after the toast and finish.
        return true;
    }

    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        // The activity closes as soon as playback reaches the end, so there is no replay on this
        // screen.
        this.finish();
    }
}
