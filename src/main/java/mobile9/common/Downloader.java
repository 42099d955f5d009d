/*
 * Sends download and stop commands to DownloadService as intents, and passes the service's
 * main-thread events on to a single listener. setListener clears the attached id, so events for
 * every file get through. attach sets the id and calls refresh at once, so the listener first
 * hears the file's status and the downloads in progress. getListener filters each event by the
 * file's getFileId. Download state is read from DownloadTable rows: status 3 with files still on
 * disk means downloaded, and status 1 with no running download is changed to -1 by
 * getPendingDownload.
 */
package mobile9.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonParseException;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.List;
import java.util.Map;

import mobile9.backend.model.GalleryFile;
import mobile9.core.App;
import mobile9.database.DownloadTable;
import mobile9.service.DownloadService;
import mobile9.service.DownloadService$DownloadInfo;
import mobile9.util.Utils;

/**
 * Starts and stops downloads in DownloadService and hands its events to one listener: every
 * file's events after setListener, one file's after attach.
 */
public class Downloader {
    /**
     * Only one listener is held; setListener and attach each replace it.
     */
    private static Downloader$Listener listener;
    /**
     * Null means no filter; otherwise only events whose file id equals this value get through.
     */
    private static String attachedFileId;
    /**
     * Stays set for the whole process until reset is called.
     */
    private static boolean autoDownloadStarted;

    public static void download(GalleryFile file) {
        Context context = App.getAppContext();
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(DownloadService.ACTION_DOWNLOAD);
        // The whole file is sent as Gson JSON, so the service gets every field without a lookup.
        intent.putExtra("file_info", App.getGson().toJson(file, GalleryFile.class));
        context.startService(intent);
    }

    /**
     * Stops the download, or takes a failed one off the list.
     */
    public static void stop(String fileId) {
        Context context = App.getAppContext();
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(DownloadService.ACTION_STOP);
        intent.putExtra("file_id", fileId);
        context.startService(intent);
    }

    public static void setListener(Downloader$Listener listener) {
        Downloader.listener = listener;
        // Clearing the id lets getListener pass the events of every file.
        attachedFileId = null;
    }

    public static void attach(String fileId, Downloader$Listener listener) {
        Downloader.listener = listener;
        attachedFileId = fileId;
        // Pushes the current state at once, so the listener does not have to wait for the next
        // event.
        refresh();
    }

    /**
     * Tells the listener the attached file's status and the downloads in progress.
     */
    public static void refresh() {
        if (listener != null) {
            // With no attached file the status is false, but the infos still list every running
            // download.
            listener.onDownloadStatus(attachedFileId != null && isDownloaded(attachedFileId), getDownloadInfos());
        }
    }

    public static Map<String, DownloadService$DownloadInfo> getDownloadInfos() {
        return DownloadService.getDownloadInfos();
    }

    public static boolean isAutoDownloadStarted() {
        return autoDownloadStarted;
    }

    public static void markAutoDownloadStarted() {
        autoDownloadStarted = true;
    }

    public static void reset() {
        autoDownloadStarted = false;
    }

    /**
     * A download the app was closed during: it is marked failed and its file returned once, so
     * the launch opens it again.
     */
    public static GalleryFile getPendingDownload() {
        Map<String, DownloadService$DownloadInfo> infos = getDownloadInfos();
        // Newest first, so the first stale row found is the most recent one.
        List<DownloadTable> tables = Select.from(DownloadTable.class)
                .where(Condition.prop("status").eq(1)).orderBy("timestamp DESC").list();
        GalleryFile pending = null;
        for (DownloadTable table : tables) {
            // A row that still has a live info in the service is really running and is left alone.
            if (!infos.containsKey(table.getFileId())) {
                // Every stale row is marked -1, not only the returned one, so none of them is
                // offered again on a later launch.
                table.setStatus(-1);
                table.save();
                if (pending == null) {
                    // If the JSON is corrupt, parse gives null and the next stale row is tried.
                    pending = parse(table);
                }
            }
        }
        return pending;
    }

    /**
     * Opens the app's store page; false when there is no package or no store.
     */
    public static boolean openInStore(GalleryFile file) {
        // Without a package id there is no store address to build.
        if (file.app_id == null || file.app_id.isEmpty()) {
            return false;
        }
        try {
            Utils.openUri("market://details?id=" + file.app_id);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    static boolean isDownloaded(String fileId) {
        DownloadTable table = Select.from(DownloadTable.class)
                .where(Condition.prop("file_id").eq(fileId)).first();
        // A missing row or any status other than 3 means not downloaded.
        if (table == null || table.getStatus() != 3) {
            return false;
        }
        GalleryFile file = parse(table);
        // A finished row still counts as not downloaded when its files are gone from disk, such as
        // an empty package folder.
        return file != null && !FileManager.getFiles(file).isEmpty();
    }

    private static GalleryFile parse(DownloadTable table) {
        try {
            return App.getGson().fromJson(table.getJsonData(), GalleryFile.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    private static Downloader$Listener getListener(GalleryFile file) {
        // With "123" attached, file 123's events go through and file 456's get null and are
        // dropped.
        if (attachedFileId == null || attachedFileId.equals(file.getFileId())) {
            return listener;
        }
        return null;
    }

    // Events from DownloadService, on the main thread

    public static void onStarted(GalleryFile file, boolean started, int total) {
        Downloader$Listener l = getListener(file);
        if (l != null) {
            l.onDownloadStarted(file, started, total);
        }
    }

    public static void onProgress(GalleryFile file, int progress, int total) {
        Downloader$Listener l = getListener(file);
        if (l != null) {
            l.onDownloadProgress(file, progress, total);
        }
    }

    public static void onSaving(GalleryFile file) {
        Downloader$Listener l = getListener(file);
        if (l != null) {
            l.onDownloadSaving(file);
        }
    }

    public static void onFinished(GalleryFile file, boolean status, boolean aborted) {
        Downloader$Listener l = getListener(file);
        if (l != null) {
            // A failure that was not a user abort, while the network is down, is first reported as
            // lost connectivity, before the finish event.
            if (!status && !aborted && !Utils.isNetworkAvailable()) {
                l.onConnectivityChanged(false);
            }
            l.onDownloadFinished(file, status, aborted);
        }
    }
}
