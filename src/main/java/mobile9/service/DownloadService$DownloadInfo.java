package mobile9.service;

/**
 * Progress of one download in bytes: totalSize is 0 while connecting and -1 when unknown.
 * progress and max are the same values for progress bars.
 */
public class DownloadService$DownloadInfo {
    public int progress;
    public int max;
    public int downloadedSize;
    public int totalSize;
}
