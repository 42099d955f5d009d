/*
 * Handles the open/delete list from FileHandler.showWatchfaceMenu. "watchface" calls
 * openWatchfaceApp, which routes the file to a companion app chosen by extension or installs an
 * apk watch face, and "delete" opens a yes/no dialog whose yes reaches the callback.
 */
package mobile9.common;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.mobile9.cronus.R;

import java.util.List;

import mobile9.adapter.model.DownloadItem;
import mobile9.backend.model.GalleryFile;

class WatchfaceMenuListener implements DialogInterface.OnClickListener {

    final FileHandler           handler;
    final List<String>          items;
    final GalleryFile           file;
    final DownloadItem          item;
    final FileHandler.Callback  callback;

    WatchfaceMenuListener(FileHandler fileHandler, List<String> items, GalleryFile file, DownloadItem item, FileHandler.Callback callback) {
        this.handler = fileHandler;
        this.items = items;
        this.file = file;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // items.get(which) gives the key of the tapped row because labels were built from items in
        // the same order.
        switch (items.get(which)) {
            case "watchface":
                handler.openWatchfaceApp(file);
                break;
            case "delete":
                new AlertDialog.Builder(handler.context).setMessage(R.string.delete_this_file).setPositiveButton(R.string.yes, new DeleteConfirmListener(handler, callback, item)).setNegativeButton(R.string.no, null).show();
                break;
        }
    }
}
