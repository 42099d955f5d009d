/*
 * Makes a downloaded audio file the default ringtone, notification sound or alarm, or confirms
 * deletion, depending on the tapped row of the menu from FileHandler.showRingtoneMenu. Each sound
 * case registers the file in the MediaStore audio table with one of IS_RINGTONE, IS_NOTIFICATION
 * or IS_ALARM true, sets the new row's content URI as the system default for that type, and posts
 * a RingtoneToastTask to report it. The three cases differ only in which flag is true and which
 * RingtoneManager type is used.
 */
package mobile9.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;

import com.mobile9.cronus.R;

import java.io.File;
import java.util.List;

import mobile9.adapter.model.DownloadItem;
import mobile9.backend.model.GalleryFile;
import mobile9.util.ResourcesUtil;

class RingtoneMenuListener implements DialogInterface.OnClickListener {

    final FileHandler           handler;
    final List<String>          items;
    final GalleryFile           file;
    final DownloadItem          item;
    final FileHandler.Callback  callback;

    RingtoneMenuListener(FileHandler handler, List<String> items, GalleryFile file, DownloadItem item, FileHandler.Callback callback) {
        this.handler = handler;
        this.items = items;
        this.file = file;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        File ringtone;
        ContentResolver contentResolver;
        ContentValues values;
        Uri uri;
        Handler mainHandler;
        Runnable runnable;

        // Positions 0 to 2 are ringtone, notification and alarm; delete sits at 3 only when a
        // callback was given, so the key is looked up rather than the index being switched on.
        switch (items.get(which)) {
            case "ringtone":
                ringtone = FileManager.getLocalFile(file);
                contentResolver = handler.context.getContentResolver();
                values = new ContentValues();
                // DATA holds the absolute path, which is also the key used to remove an older row
                // below.
                values.put(MediaStore.MediaColumns.DATA, ringtone.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, file.name);
                values.put(MediaStore.MediaColumns.SIZE, ringtone.length());
                // The MIME type is asked from the ContentResolver for the file Uri.
                values.put(MediaStore.MediaColumns.MIME_TYPE, contentResolver.getType(Uri.fromFile(ringtone)));
                values.put(MediaStore.Audio.Media.ARTIST, ResourcesUtil.getString(R.string.mobile9));
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                values.put(MediaStore.Audio.Media.IS_ALARM, false);
                values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                // getContentUriForPath chooses the external audio table for a path on external
                // storage and the internal one otherwise.
                uri = MediaStore.Audio.Media.getContentUriForPath(ringtone.getAbsolutePath());
                // Removing any row with the same path before inserting keeps one MediaStore entry
                // per file, so setting the same sound twice, or moving it from ringtone to alarm,
                // leaves no duplicate with stale flags.
                contentResolver.delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{ringtone.getAbsolutePath()});
                // insert returns the new row's URI, and that URI, not the file path, is what
                // RingtoneManager stores as the default.
                uri = contentResolver.insert(uri, values);
                RingtoneManager.setActualDefaultRingtoneUri(handler.context, RingtoneManager.TYPE_RINGTONE, uri);
                // The toast is queued on the main looper rather than shown inline, so it runs on
                // the main thread after this click handler returns.
                mainHandler = new Handler(Looper.getMainLooper());
                runnable = new RingtoneToastTask(handler, RingtoneManager.TYPE_RINGTONE);
                mainHandler.post(runnable);
                break;
            case "notification":
                ringtone = FileManager.getLocalFile(file);
                contentResolver = handler.context.getContentResolver();
                values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, ringtone.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, file.name);
                values.put(MediaStore.MediaColumns.SIZE, ringtone.length());
                values.put(MediaStore.MediaColumns.MIME_TYPE, contentResolver.getType(Uri.fromFile(ringtone)));
                values.put(MediaStore.Audio.Media.ARTIST, ResourcesUtil.getString(R.string.mobile9));
                values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                // Same steps as the ringtone case with only IS_NOTIFICATION true and
                // TYPE_NOTIFICATION as the target, so the ringtone default is left as it was.
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                values.put(MediaStore.Audio.Media.IS_ALARM, false);
                values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                uri = MediaStore.Audio.Media.getContentUriForPath(ringtone.getAbsolutePath());
                contentResolver.delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{ringtone.getAbsolutePath()});
                uri = contentResolver.insert(uri, values);
                RingtoneManager.setActualDefaultRingtoneUri(handler.context, RingtoneManager.TYPE_NOTIFICATION, uri);
                mainHandler = new Handler(Looper.getMainLooper());
                runnable = new RingtoneToastTask(handler, RingtoneManager.TYPE_NOTIFICATION);
                mainHandler.post(runnable);
                break;
            case "alarm":
                ringtone = FileManager.getLocalFile(file);
                contentResolver = handler.context.getContentResolver();
                values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, ringtone.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, file.name);
                values.put(MediaStore.MediaColumns.SIZE, ringtone.length());
                values.put(MediaStore.MediaColumns.MIME_TYPE, contentResolver.getType(Uri.fromFile(ringtone)));
                values.put(MediaStore.Audio.Media.ARTIST, ResourcesUtil.getString(R.string.mobile9));
                values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                // Alarm case: IS_ALARM true and TYPE_ALARM, which RingtoneToastTask maps to the
                // alarm message.
                values.put(MediaStore.Audio.Media.IS_ALARM, true);
                values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                uri = MediaStore.Audio.Media.getContentUriForPath(ringtone.getAbsolutePath());
                contentResolver.delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{ringtone.getAbsolutePath()});
                uri = contentResolver.insert(uri, values);
                RingtoneManager.setActualDefaultRingtoneUri(handler.context, RingtoneManager.TYPE_ALARM, uri);
                mainHandler = new Handler(Looper.getMainLooper());
                runnable = new RingtoneToastTask(handler, RingtoneManager.TYPE_ALARM);
                mainHandler.post(runnable);
                break;
            case "delete":
                // Delete only exists in the list when a callback was given, so the confirmation
                // always has a callback to report to.
                new AlertDialog.Builder(handler.context).setMessage(R.string.delete_this_file).setPositiveButton(R.string.yes, new DeleteConfirmListener(handler, callback, item)).setNegativeButton(R.string.no, null).show();
                break;
        }
    }
}
