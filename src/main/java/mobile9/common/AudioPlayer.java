/*
 * Plays one ringtone preview at a time through a single static MediaPlayer and mirrors its state
 * and progress into the current list item that a Listener supplies. playerState follows the
 * MediaPlayer lifecycle so that playUrl can act as a play, pause and cancel toggle. Status codes
 * sent through notifyState drive the item's display and start or stop a one-second progress loop
 * on a main-looper Handler. init must run first to store the context and build the player;
 * preparation is asynchronous, so playback starts in the prepared callback, and only while a
 * listener is set.
 */
package mobile9.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile9.cronus.R;

import java.io.IOException;

import mobile9.adapter.GalleryAdapter;
import mobile9.adapter.model.RingtonesItem;
import mobile9.backend.model.File;
import mobile9.util.ResourcesUtil;
import mobile9.util.Utils;

public class AudioPlayer {

    /**
     * Holds one of the PLAYER_STATE_ constants below; the values mirror MediaPlayer lifecycle
     * states and only their equality matters.
     */
    static int playerState = AudioPlayer.PLAYER_STATE_IDLE;

    private static MediaPlayer mediaPlayer;
    private static Handler handler;

    /**
     * Last URL or path given to setDataSource; errorListener uses its http prefix to tell network
     * failures from local file failures.
     */
    static String currentUrl;
    private static Context appContext;

    /**
     * While null, the prepared and completion callbacks do nothing and errors are left to
     * MediaPlayer.
     */
    static Listener listener;

    public interface Listener {
        public RingtonesItem getCurrentItem();
    }

    public static void init(Context context) {
        appContext = context;
        createPlayer();
    }

    /**
     * Builds an idle player wired to the three shared callbacks, plus a main-looper Handler for
     * progress ticks.
     */
    public static void createPlayer() {
        playerState = PLAYER_STATE_IDLE;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * On null, playback is stopped and reset before the listener is cleared, so reset can still
     * mark the current item inactive.
     */
    public static void setListener(Listener audioListener) {
        if (audioListener == null) {
            stopPlayback();
            reset();
            cancelProgressUpdates();
            listener = null;
        } else {
            listener = audioListener;
        }
    }

    /**
     * The adapter is used as the Listener that supplies the current item.
     */
    public static void setAdapter(GalleryAdapter adapter) {
        setListener(adapter);
    }

    public static boolean hasListener() {
        return listener != null;
    }

    /**
     * A cached local copy from FileManager is played when it exists, otherwise the stream URL; a
     * missing media link shows the parameter error.
     */
    public static void playFile(File file) {
        if (file.links == null || file.links.media == null || file.links.media.isEmpty()) {
            if (listener != null) {
                showError(MFILE_ERROR);
            }
            reset();
        } else {
            String stream = file.links.media;
            java.io.File cachedFile = FileManager.getLocalFile(file);
            playUrl(cachedFile.exists() ? cachedFile.getAbsolutePath() : stream);
        }
    }

    /**
     * Acts as a toggle. Idle, error or released loads the url, preparing cancels, stopped
     * re-prepares, started pauses, and any other state starts playback.
     */
    public static void playUrl(String url) {
        // Only http and https URLs need the network; local paths skip this check.
        if (url.startsWith("http") && !Utils.isNetworkAvailable()) {
            if (listener != null) {
                showError(NETWORK_ERROR_OFFLINE);
            }
            reset();
        } else {
            int status = PLAYER_STATUS_IDLE;
            // A released player is rebuilt first, since setDataSource needs a live instance.
            if (playerState == PLAYER_STATE_IDLE || playerState == PLAYER_STATE_ERROR || playerState == PLAYER_STATE_RELEASED) {
                if (playerState == PLAYER_STATE_RELEASED) {
                    createPlayer();
                }
                // retries with a fresh player while the current one is in an illegal state
                while (true) {
                    try {
                        currentUrl = url;
                        mediaPlayer.setDataSource(currentUrl);
                        playerState = PLAYER_STATE_INITIALIZED;
                    } catch (IllegalStateException e) {
                        // The listener is detached during reset so the current item is neither
                        // updated nor deactivated, then restored; the player is released and
                        // rebuilt and the loop tries the same URL again.
                        Listener ownListener = AudioPlayer.listener;
                        AudioPlayer.listener = null;
                        reset();
                        AudioPlayer.listener = ownListener;
                        release();
                        createPlayer();
                        continue;
                    } catch (IOException e) {
                        if (listener != null) {
                            showError(FILE_ERROR);
                        }
                        reset();
                        return;
                    }
                    // Playback begins in preparedListener; until then the item shows the loading
                    // status.
                    prepareIfNeeded();
                    status = PLAYER_STATUS_LOADING;
                    break;
                }
            } else if (playerState == PLAYER_STATE_PREPAREING) {
                reset();
            } else if (playerState == PLAYER_STATE_STOPPED) {
                prepareIfNeeded();
                status = PLAYER_STATUS_LOADING;
            } else if (playerState == PLAYER_STATE_STARTED) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playerState = PLAYER_STATE_PAUSED;
                }
                status = PLAYER_STATUS_PAUSED;
            } else {
                if (mediaPlayer != null) {
                    mediaPlayer.start();
                    playerState = PLAYER_STATE_STARTED;
                }
                status = PLAYER_STATUS_PLAYING;
            }
            // LOADING leaves the progress loop as it is; see notifyState.
            notifyState(status);
        }
    }

    /**
     * Does nothing once the player is released; otherwise it returns the player to idle, sends
     * STOPPED, which cancels ticks, and marks the current item inactive. currentUrl is kept.
     */
    public static void reset() {
        if (mediaPlayer != null) {
            stopPlayback();
            mediaPlayer.reset();
            playerState = PLAYER_STATE_IDLE;
            notifyState(PLAYER_STATUS_STOPPED);
            if (listener != null) {
                RingtonesItem currentItem = listener.getCurrentItem();
                if (currentItem != null) {
                    currentItem.setActive(false);
                }
            }
        }
    }

    /**
     * Callbacks are detached first so no late event touches the static state. Queued progress ticks
     * are removed before the handler is nulled.
     */
    public static void release() {
        if (mediaPlayer != null) {
            stopPlayback();
            cancelProgressUpdates();
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.release();
            mediaPlayer = null;
            handler = null;
            // The next playUrl sees RELEASED and builds a new player.
            playerState = PLAYER_STATE_RELEASED;
        }
    }

    /**
     * With the context dropped, showError no longer shows toasts.
     */
    public static void destroy() {
        release();
        appContext = null;
    }

    /**
     * Setting PLAYBACK_COMPLETED sends the next playUrl to the start branch, which for MediaPlayer
     * replays from the beginning.
     */
    public static MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public final void onCompletion(MediaPlayer mediaPlayer) {
           if (listener != null) {
               notifyState(AudioPlayer.PLAYER_STATUS_STOPPED);
               playerState = PLAYER_STATE_PLAYBACK_COMPLETED;
           }
        }
    };

    /**
     * Returning false when no listener is set lets MediaPlayer fall through to its completion
     * callback.
     */
    public static MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            if (listener == null) {
                return false;
            }
            boolean isAudio = currentUrl != null && currentUrl.startsWith("http");
            // A dead media server makes the player unusable, so it is replaced; the ERROR state
            // set below then makes the next playUrl load into the new player.
            if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                release();
                createPlayer();
            }
            int errorType = -1;
            // Maps extra to a message: a timeout or I/O failure on an http URL gives NETWORK_ERROR
            // and on a cached path gives FILE_ERROR; unsupported or malformed media give
            // FILE_ERROR; any other value stays -1 and becomes UNKNOWN_ERROR.
            switch (extra) {
                case MediaPlayer.MEDIA_ERROR_IO:
                    errorType = isAudio ? NETWORK_ERROR : FILE_ERROR;
                    break;
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    errorType = isAudio ? NETWORK_ERROR : FILE_ERROR;
                    break;
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    errorType = FILE_ERROR;
                    break;
                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    errorType = FILE_ERROR;
                    break;
            }
            if (errorType == -1) {
                errorType = UNKNOWN_ERROR;
            }
            notifyState(PLAYER_STATUS_STOPPED);
            showError(errorType);
            playerState = PLAYER_STATE_ERROR;
            // Returning true marks the error as handled, so the completion callback is not called.
            return true;
        }
    };

    public static MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public final void onPrepared(MediaPlayer mediaPlayer) {
        // PLAYING is sent before start so the item shows playing and the progress loop begins.
        if (listener != null) {
            playerState = PLAYER_STATE_PREPARED;
            notifyState(AudioPlayer.PLAYER_STATUS_PLAYING);
            mediaPlayer.start();
            playerState = PLAYER_STATE_STARTED;
        }
    }
    };

    static final int PLAYER_STATE_IDLE = 0;
    static final int PLAYER_STATE_INITIALIZED = 1;
    static final int PLAYER_STATE_PREPARED = 3;
    static final int PLAYER_STATE_STARTED = 4;
    static final int PLAYER_STATE_PAUSED = 5;
    static final int PLAYER_STATE_STOPPED = 6;
    static final int PLAYER_STATE_PREPAREING = 2;
    static final int PLAYER_STATE_PLAYBACK_COMPLETED = 7;
    static final int PLAYER_STATE_ERROR = 8;
    static final int PLAYER_STATE_RELEASED = 9;

    /**
     * Codes turned into messages by showError; MFILE_ERROR is used when a file has no media link.
     */
    public static final int NETWORK_ERROR = 1;
    public static final int NETWORK_ERROR_OFFLINE = 2;
    static final int MFILE_ERROR = 3;
    public static final int FILE_ERROR = 4;
    public static final int UNKNOWN_ERROR = 5;

    /**
     * Passed to RingtonesItem.updateState; notifyState also uses them to start or stop the
     * progress loop.
     */
    static final int PLAYER_STATUS_PLAYING = 1;
    static final int PLAYER_STATUS_PAUSED = 2;
    static final int PLAYER_STATUS_LOADING = 3;
    static final int PLAYER_STATUS_STOPPED = 4;
    static final int PLAYER_STATUS_IDLE = 5;
    /**
     * In seconds; updateProgress multiplies by 1000 for postDelayed, giving 1000 ms.
     */
    static final int PLAYER_UPDATE_PROGRESS_INTERVAL = 1;

    /**
     * PAUSED, STOPPED and IDLE cancel pending ticks, PLAYING starts the loop, and LOADING leaves
     * it unchanged.
     */
    static void notifyState(int status) {
        if (listener != null) {
            RingtonesItem currentItem = listener.getCurrentItem();
            if (currentItem != null) {
                currentItem.updateState(status);
            }
        }
        switch (status) {
            case PLAYER_STATUS_PAUSED:
            case PLAYER_STATUS_STOPPED:
            case PLAYER_STATUS_IDLE:
                cancelProgressUpdates();
                break;
            case PLAYER_STATUS_PLAYING:
                updateProgress();
                break;
        }
    }

    private static Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            updateProgress();
        }
    };

    /**
     * Reposts itself every second until cancelProgressUpdates removes it or a tick finds no
     * listener or handler. The item is updated only when both values are known and position is
     * below duration, e.g. position 12000 and duration 30000 give updateProgress(12000, 30000).
     */
    static void updateProgress() {
        if (listener == null || handler == null) {
            return;
        }
        int duration = mediaPlayer != null ? mediaPlayer.getDuration() : -1;
        int currentPosition = mediaPlayer != null ? mediaPlayer.getCurrentPosition() : -1;
        if (duration != -1 && currentPosition != -1 && currentPosition < duration) {
            RingtonesItem currentItem = listener.getCurrentItem();
            if (currentItem != null) {
                currentItem.updateProgress(currentPosition, duration);
            }
        }
        handler.postDelayed(progressUpdater, PLAYER_UPDATE_PROGRESS_INTERVAL * 1000);
    }

    /**
     * Removes any queued tick; a null handler means the player was released and nothing is queued.
     */
    private static void cancelProgressUpdates() {
        if (handler != null) {
            handler.removeCallbacks(progressUpdater);
        }
    }

    /**
     * Marks STOPPED even when the player was not playing; reset and release then move the state
     * on.
     */
    private static void stopPlayback() {
        if (mediaPlayer == null) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        playerState = PLAYER_STATE_STOPPED;
    }

    /**
     * prepareAsync is called only from initialized or stopped, the states where MediaPlayer
     * accepts it; other states are left unchanged.
     */
    private static void prepareIfNeeded() {
        if (mediaPlayer != null) {
            switch (playerState) {
                case PLAYER_STATE_INITIALIZED:
                case PLAYER_STATE_STOPPED:
                    mediaPlayer.prepareAsync();
                    playerState = PLAYER_STATE_PREPAREING;
            }
        }
    }

    /**
     * Codes without their own message fall to the unknown-error text; nothing is shown once the
     * context is dropped.
     */
    static void showError(int status) {
        String errorMessage;
        switch (status) {
            case NETWORK_ERROR:
                errorMessage = ResourcesUtil.getString(R.string.audio_player_error_network);
                break;
            case NETWORK_ERROR_OFFLINE:
                errorMessage = ResourcesUtil.getString(R.string.audio_player_error_offline);
                break;
            case MFILE_ERROR:
                errorMessage = ResourcesUtil.getString(R.string.audio_player_error_parameter);
                break;
            case FILE_ERROR:
                errorMessage = ResourcesUtil.getString(R.string.audio_player_error_file);
                break;
            default:
                errorMessage = ResourcesUtil.getString(R.string.audio_player_error_unknown);
                break;
        }
        if (appContext != null) {
            Toast toast = Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG);
            // Text toasts have no view from Android 11 on; the system lays them out.
            TextView v = toast.getView() == null ? null : (TextView) toast.getView().findViewById(android.R.id.message);
            if (v != null) {
                v.setGravity(Gravity.CENTER);
            }
            toast.show();
        }
    }
}
