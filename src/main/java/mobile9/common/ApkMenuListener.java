/*
 * Handles a tap in the install/delete list that FileHandler.showApkMenu shows for installable
 * files when a Callback is given. The keys list has the same order as the labels shown, so the
 * tapped index picks a key: "install" goes to FileHandler.installApk and "delete" opens a yes/no
 * confirmation.
 */
package mobile9.common;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.mobile9.cronus.R;

import java.util.List;

import mobile9.adapter.model.DownloadItem;
import mobile9.backend.model.GalleryFile;

class ApkMenuListener implements DialogInterface.OnClickListener {

    final FileHandler           handler;
    final List<String>          items;
    final GalleryFile           file;
    final DownloadItem          item;
    final FileHandler.Callback  callback;

    ApkMenuListener(FileHandler fileHandler, List<String> items, GalleryFile file, DownloadItem item, FileHandler.Callback callback) {
        this.handler = fileHandler;
        this.items = items;
        this.file = file;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (items.get(which)) {
            case "install":
                handler.installApk(file);
                break;
            case "delete":
                // Nothing is removed here: only a yes answer reaches DeleteConfirmListener, which
                // passes the item on to the callback.
                new AlertDialog.Builder(handler.context).setMessage(R.string.delete_this_file).setPositiveButton(R.string.yes, new DeleteConfirmListener(handler, callback, item)).setNegativeButton(R.string.no, null).show();
                break;
        }
    }
}
