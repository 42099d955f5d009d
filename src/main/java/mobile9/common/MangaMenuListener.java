/*
 * Handles the manga menu from FileHandler.showMangaMenu: "manga" asks the hosting activity to open
 * the file through openManga, and "delete" leads to confirmation. No GalleryFile is stored; the
 * file is read from the DownloadItem when the row is tapped.
 */
package mobile9.common;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.mobile9.cronus.R;

import java.util.List;

import mobile9.adapter.model.DownloadItem;

class MangaMenuListener implements DialogInterface.OnClickListener {

    final FileHandler           handler;
    final List<String>          items;
    final DownloadItem          item;
    final FileHandler.Callback  callback;

    MangaMenuListener(FileHandler handler, List<String> items, DownloadItem item, FileHandler.Callback callback) {
        this.handler = handler;
        this.items = items;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (items.get(which)) {
            case "manga":
                handler.openManga(item.getFile());
                break;
            case "delete":
                new AlertDialog.Builder(handler.context).setMessage(R.string.delete_this_file).setPositiveButton(R.string.yes, new DeleteConfirmListener(handler, callback, item)).setNegativeButton(R.string.no, null).show();
                break;
        }
    }
}
