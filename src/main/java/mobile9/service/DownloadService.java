/*
 * A started service that takes download and stop intents, runs each download on one worker thread,
 * and reports start, progress, saving and finish to Downloader on the main thread through a
 * Handler. The static downloads map holds an entry for each file from onStartCommand until the
 * worker finishes it, and the static stopped set is the flag the worker's read loop checks to
 * abort. Each outcome is written to the file's DownloadTable row and shown in a notification whose
 * id is the file id's hash, so progress, result and cancel all touch the same notification. The
 * service stops itself once no download is left.
 */
package mobile9.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.mobile9.cronus.R;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.squareup.okhttp.Response;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mobile9.activity.MainActivity;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryFile;
import mobile9.common.Downloader;
import mobile9.common.FileManager;
import mobile9.common.Unzip;
import mobile9.core.App;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.database.DownloadTable;
import mobile9.util.Utils;

/**
 * Downloads files one after another into FileManager's paths, unzips packages and keeps their
 * DownloadTable rows: status 1 downloading, 3 done, -1 failed, -2 taken off the list. Events go
 * to Downloader on the main thread, and each download has a notification.
 */
public class DownloadService extends Service {
    public static final String ACTION_DOWNLOAD = "mobile9.service.DOWNLOAD";
    public static final String ACTION_STOP = "mobile9.service.STOP";
    private static final String CHANNEL_ID = "downloads";

    /**
     * Keyed by file id in start order; an entry means the download is queued or running, and its
     * info object is written by the worker while others read it.
     */
    private static final Map<String, DownloadService$DownloadInfo> downloads = Collections.synchronizedMap(new LinkedHashMap<String, DownloadService$DownloadInfo>());
    /**
     * File ids asked to stop while in downloads; the worker checks this before writing each chunk
     * and clears the id when it finishes.
     */
    private static final Set<String> stopped = Collections.synchronizedSet(new HashSet<String>());

    private ExecutorService executor;
    private Handler handler;
    private NotificationManager notificationManager;
    /**
     * stopSelf with this id stops the service only if no newer start has arrived since.
     */
    private int lastStartId;

    /**
     * A copy of the downloads in progress by file id.
     */
    public static Map<String, DownloadService$DownloadInfo> getDownloadInfos() {
        // Copying iterates the synchronized map, which needs its lock held; the map is copied, but
        // the info objects in it are the same live ones.
        synchronized (downloads) {
            return new HashMap<>(downloads);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A single thread makes downloads run one after another in start order.
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O, where notifications need one; low importance keeps
        // the frequent updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.downloads), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (intent != null && ACTION_DOWNLOAD.equals(intent.getAction())) {
            final GalleryFile file = App.getGson().fromJson(intent.getStringExtra("file_info"), GalleryFile.class);
            final String fileId = file.getFileId();
            // A file already queued or running is not started twice; Downloader only hears of it
            // again, with the size known so far.
            DownloadService$DownloadInfo info = downloads.get(fileId);
            if (info != null) {
                Downloader.onStarted(file, false, info.totalSize);
            } else {
                final DownloadService$DownloadInfo newInfo = new DownloadService$DownloadInfo();
                downloads.put(fileId, newInfo);
                // A stop flag left from earlier would otherwise abort this new download at its
                // first chunk.
                stopped.remove(fileId);
                // Status 1 is written before queueing, and the notification starts at total 0,
                // which shows as connecting.
                saveRow(file, 1, 0);
                Downloader.onStarted(file, true, 0);
                notifyProgress(file, 0, 0);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        download(file, newInfo);
                    }
                });
            }
        } else if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            String fileId = intent.getStringExtra("file_id");
            // A live download can only be stopped by its worker, at the next read; one that isn't
            // running just has its row marked -2, its notification cancelled and Downloader told
            // it was aborted.
            if (downloads.containsKey(fileId)) {
                stopped.add(fileId);
            } else {
                DownloadTable table = findRow(fileId);
                if (table != null) {
                    table.setStatus(-2);
                    table.save();
                    GalleryFile file = App.getGson().fromJson(table.getJsonData(), GalleryFile.class);
                    notificationManager.cancel(fileId.hashCode());
                    Downloader.onFinished(file, false, true);
                }
            }
        }
        // Runs after every command, so a null intent or a stop for an unknown file also lets the
        // service end when nothing is running.
        stopIfIdle();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    /**
     * Runs on the worker thread.
     */
    void download(final GalleryFile file, final DownloadService$DownloadInfo info) {
        final String fileId = file.getFileId();
        java.io.File target = FileManager.getLocalFile(file);
        boolean status = false;
        boolean aborted = false;
        int unzipped = 0;
        InputStream in = null;
        OutputStream out = null;
        try {
            // A missing link takes the same path as a network error: status -1 and the file's data
            // removed.
            if (file.links == null || file.links.download == null || file.links.download.isEmpty()) {
                throw new IOException("no download link");
            }
            Response response = Http.request().url(file.links.download).newCall().execute();
            if (!response.isSuccessful()) {
                response.body().close();
                throw new IOException("HTTP " + response.code());
            }
            long length = response.body().contentLength();
            // Unknown length (-1), zero, or anything past int range becomes -1; e.g. 2,500,000
            // bytes stays 2500000.
            final int total = length > 0 && length <= Integer.MAX_VALUE ? (int) length : -1;
            info.totalSize = total;
            info.max = total;
            // Posting the real total replaces the connecting state: a known size gives a
            // determinate bar, -1 an indeterminate one.
            postProgress(file, 0, total);

            target.getParentFile().mkdirs();
            in = response.body().byteStream();
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            // Progress is posted about every 1% but at most once per 64 KiB; e.g. 10,000,000 bytes
            // gives steps of 100,000, while -1 gives max(0, 65536) = 65536.
            int step = Math.max(total / 100, 65536);
            int posted = 0;
            int size;
            while ((size = in.read(buffer)) != -1) {
                // The stop is checked before writing, so the chunk just read is dropped and the
                // partial file is later deleted.
                if (stopped.contains(fileId)) {
                    aborted = true;
                    break;
                }
                out.write(buffer, 0, size);
                info.downloadedSize += size;
                info.progress = info.downloadedSize;
                if (info.downloadedSize - posted >= step) {
                    posted = info.downloadedSize;
                    postProgress(file, posted, total);
                }
            }
            // Closed before unzipping so the whole file is on disk, and nulled so finally doesn't
            // close it twice.
            out.close();
            out = null;
            if (!aborted) {
                // A last post so the bar ends at the full count, since the loop only posts at step
                // boundaries.
                postProgress(file, info.downloadedSize, total);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Downloader.onSaving(file);
                    }
                });
                if (FileManager.isPackage(file)) {
                    Result result = Unzip.unzip(file);
                    status = result.isSuccess();
                    unzipped = ((Unzip.UnzipResult) result.data).files.size();
                } else {
                    status = true;
                }
            }
        } catch (IOException e) {
            status = false;
        } finally {
            close(in);
            close(out);
        }
        // On failure or abort, everything the file may have left is removed: the unzipped files
        // and the download itself.
        if (!status) {
            for (java.io.File f : FileManager.getFiles(file)) {
                f.delete();
            }
            target.delete();
        }
        // Status is 3 on success, -2 when stopped and -1 on any other failure; the row is saved
        // before the entry leaves downloads.
        saveRow(file, status ? 3 : aborted ? -2 : -1, unzipped);
        downloads.remove(fileId);
        stopped.remove(fileId);
        final boolean finalStatus = status;
        final boolean finalAborted = aborted;
        // The finish is posted after removal from downloads, so stopIfIdle on the main thread sees
        // this download gone.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (finalAborted) {
                    // A stopped download leaves no notification behind, while a finished or failed
                    // one gets a result notification.
                    notificationManager.cancel(fileId.hashCode());
                } else {
                    notifyFinished(file, finalStatus);
                }
                Downloader.onFinished(file, finalStatus, finalAborted);
                stopIfIdle();
            }
        });
    }

    private void postProgress(final GalleryFile file, final int progress, final int total) {
        // The notification is updated on the calling thread; only the Downloader call is moved to
        // the main thread.
        notifyProgress(file, progress, total);
        handler.post(new Runnable() {
            @Override
            public void run() {
                Downloader.onProgress(file, progress, total);
            }
        });
    }

    private void stopIfIdle() {
        if (downloads.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    private static DownloadTable findRow(String fileId) {
        return Select.from(DownloadTable.class).where(Condition.prop("file_id").eq(fileId)).first();
    }

    /**
     * Updates the file's row or makes one, each time refreshing the stored JSON, status, unzipped
     * count and timestamp.
     */
    private static void saveRow(GalleryFile file, int status, int unzippedFiles) {
        DownloadTable table = findRow(file.getFileId());
        if (table == null) {
            table = new DownloadTable();
            table.setFileId(file.getFileId());
        }
        table.setFamilyId(file.getFamilyId());
        table.setFamilyCategoryId(file.getFamilyCategoryId());
        table.setJsonData(App.getGson().toJson(file, GalleryFile.class));
        table.setStatus(status);
        table.setUnzippedFiles(unzippedFiles);
        table.setTimestamp(Utils.nowSeconds());
        table.save();
    }

    private NotificationCompat.Builder newNotification(GalleryFile file) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("from_progress_notif", true);
        intent.putExtra("notif_file_info", App.getGson().toJson(file, File.class));
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The file id's hash as request code gives each file its own PendingIntent, and
        // FLAG_UPDATE_CURRENT replaces its extras with the latest file JSON.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, file.getFileId().hashCode(), intent, flags);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(file.name)
                .setContentIntent(pendingIntent);
    }

    void notifyProgress(GalleryFile file, int progress, int total) {
        // A total of 0 reads as connecting; a total of 0 or -1 shows an indeterminate bar with max
        // 0, and any other total a bar of progress out of total.
        NotificationCompat.Builder builder = newNotification(file)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentText(getString(total == 0 ? R.string.connecting : R.string.downloading))
                .setProgress(Math.max(total, 0), progress, total <= 0)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        notificationManager.notify(file.getFileId().hashCode(), builder.build());
    }

    void notifyFinished(GalleryFile file, boolean status) {
        // Not ongoing and auto-cancelling, so the user can swipe the result away or have it
        // removed by tapping it.
        NotificationCompat.Builder builder = newNotification(file)
                .setSmallIcon(status ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_notify_error)
                .setContentText(getString(status ? R.string.download_completed : R.string.download_failed))
                .setAutoCancel(true);
        notificationManager.notify(file.getFileId().hashCode(), builder.build());
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            // Close errors are ignored, since the outcome is already settled by then.
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }
}
