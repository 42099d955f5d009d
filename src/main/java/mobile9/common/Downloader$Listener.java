package mobile9.common;

import java.util.Map;

import mobile9.backend.model.GalleryFile;
import mobile9.service.DownloadService$DownloadInfo;

/**
 * Download events, on the main thread.
 */
public interface Downloader$Listener {
    /**
     * status: the attached file is downloaded; infos: the downloads in progress by file id.
     */
    public void onDownloadStatus(boolean status, Map<String, DownloadService$DownloadInfo> infos);

    /**
     * started: a new download began (false when it was already running); total as in progress.
     */
    public void onDownloadStarted(GalleryFile file, boolean started, int total);

    /**
     * total is 0 while connecting and -1 when the length is unknown.
     */
    public void onDownloadProgress(GalleryFile file, int progress, int total);

    public void onDownloadSaving(GalleryFile file);

    public void onDownloadFinished(GalleryFile file, boolean status, boolean aborted);

    public default void onConnectivityChanged(boolean connected) {
    }
}
