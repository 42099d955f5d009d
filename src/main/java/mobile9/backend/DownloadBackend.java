/*
 * Reads and deletes the download records kept in DownloadTable and turns them into DownloadItem
 * objects. loadDownloads and countDownloads are static and query the table directly; loadDownloads
 * also merges live progress from Downloader into items at status 1. removeDownloads uses the
 * Context given to the constructor: after deleting files and rows it has the media scanner refresh
 * wallpapers and ringtones, then calls Update.notifyUpdateState. Rows with status -2 are left out
 * of both loading and counting.
 */
package mobile9.backend;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.google.gson.JsonParseException;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import mobile9.adapter.model.DownloadItem;
import mobile9.backend.model.GalleryFile;
import mobile9.common.Downloader;
import mobile9.common.FileManager;
import mobile9.common.MediaScanner;
import mobile9.common.Update;
import mobile9.core.App;
import mobile9.core.Result;
import mobile9.database.DownloadTable;
import mobile9.service.DownloadService$DownloadInfo;

public class DownloadBackend {

    /**
     * Used only by removeDownloads, for media scanning, the pre-KitKat broadcast and the update
     * notification.
     */
    private Context context;

    public DownloadBackend(Context context) {
        this.context = context;
    }

    /**
     * Both keys are optional. With a null Bundle, familyId stays null and is passed to the
     * family_id condition as is, and the same Bundle, possibly null, comes back in the Result.
     */
    public static Result loadDownloads(Bundle params) {
        String retryId = null;
        String familyId = null;
        if (params != null) {
            familyId = params.getString("family_id");
            retryId = params.getString("retry_file_id");
        }
        List<DownloadItem> downloads = new ArrayList<>();
        Select<DownloadTable> query = Select.from(DownloadTable.class)
                .where(Condition.prop("status").notEq(Integer.valueOf(-2)), Condition.prop("family_id").eq(familyId));
        query.orderBy("timestamp DESC");
        List<DownloadTable> downloadTables = query.list();
        // Fetched once before the loop; a null map just means no item gets initial progress.
        Map<String, DownloadService$DownloadInfo> downloadInfos = Downloader.getDownloadInfos();
        for (DownloadTable table : downloadTables) {
            GalleryFile file = null;
            try {
                file = App.getGson().fromJson(table.getJsonData(), GalleryFile.class);
            } catch (JsonParseException e) {
                // delete table and continue
            }
            // A row whose JSON fails to parse, or parses to null, is deleted from the table, so it
            // drops out of this load and every later one.
            if (file == null) {
                table.delete();
                continue;
            }
            DownloadItem item = new DownloadItem(file, table.getStatus());
            // Only the in-memory item is switched to status 1 for the retried file; the stored row
            // keeps its old status.
            if (retryId != null && retryId.equals(file.getFileId())) {
                item.setStatus(1);
            }
            // Progress is copied only for items at status 1, including one just set by the retry
            // id, and only when Downloader has an entry under the same file id.
            if (downloadInfos != null && item.getStatus() == 1) {
                DownloadService$DownloadInfo info = downloadInfos.get(file.getFileId());
                if (info != null) {
                    item.setInitialProgress(info.progress);
                    item.setInitialMax(info.max);
                }
            }
            downloads.add(item);
        }
        return new Result(null, downloads, params);
    }

    /**
     * Unlike loadDownloads, this counts rows of every family, excluding only status -2.
     */
    public static int countDownloads() {
        return (int) DownloadTable.count(DownloadTable.class, "status != ?",
                new String[]{ "-2" });
    }

    /**
     * A null list deletes nothing and skips the update notification, but the returned Result is
     * the same either way.
     */
    public final Result removeDownloads(List<DownloadItem> list) {
        if (list != null) {
            List<File> mediaFiles = new ArrayList<>();
            for (DownloadItem item : list) {
                GalleryFile file = item.getFile();
                // The family id must be non-null, since a string switch on null throws
                // NullPointerException. These four families map to several files each, and all of
                // them are deleted; any other family has a single local file.
                switch (file.getFamilyId()) {
                    case "stickers":
                    case "icons":
                    case "audiobooks":
                    case "chat":
                        for (File f : FileManager.getFiles(file)) {
                            f.delete();
                        }
                        break;
                    default:
                        File f = FileManager.getLocalFile(file);
                        if (f.exists()) {
                            f.delete();
                        }
                        break;
                }
                // Only the first row with this file id is deleted.
                DownloadTable table = Select.from(DownloadTable.class)
                        .where(Condition.prop("file_id").eq(file.getFileId()))
                        .first();
                if (table != null) {
                    table.delete();
                }
                // Wallpaper and ringtone files are collected so the scanner can update the media
                // store once they are gone. This check reads the family field rather than
                // getFamilyId.
                if (file.family.equals("wallpapers") || file.family.equals("ringtones")) {
                    mediaFiles.add(FileManager.getLocalFile(file));
                }
            }
            if (mediaFiles.size() > 0) {
                MediaScanner scanner = new MediaScanner(context,
                        mediaFiles.toArray(new File[mediaFiles.size()]));
                scanner.scan();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    // when the media scanner is idle, request a rescan of the whole external storage
                    scanner = new MediaScanner(context);
                    boolean scanning = false;
                    // The media scanner URI reports the volume being scanned; a non-null volume
                    // means a scan is running, so no new one is requested.
                    Cursor cursor = scanner.context.getContentResolver()
                            .query(MediaStore.getMediaScannerUri(), new String[]{ "volume" }, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        scanning = cursor.getString(cursor.getColumnIndex("volume")) != null;
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (!scanning) {
                        // The rescan broadcast is sent only when external storage is mounted.
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            scanner.context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                                    Uri.fromFile(Environment.getExternalStorageDirectory())));
                        }
                    }
                }
            }
            Update.notifyUpdateState(context);
        }
        return new Result(null);
    }

    private static class ValueDescendingComparator implements Comparator {

        final DownloadBackend backend;

        ValueDescendingComparator(DownloadBackend backend) {
            this.backend = backend;
        }

        @Override
        public int compare(Object first, Object second) {
            // Example: a first value of 5 and a second of 3 give 3 - 5 = -2, so the larger value
            // sorts first; equal values give 1 instead of 0.
            Map.Entry entry = (Map.Entry) first;
            int diff = ((Integer) ((Map.Entry) second).getValue()).intValue() - ((Integer) entry.getValue()).intValue();
            // never report equality, so entries with equal values are all kept
            if (diff == 0) {
                diff = 1;
            }

            return diff;
        }
    }
}
