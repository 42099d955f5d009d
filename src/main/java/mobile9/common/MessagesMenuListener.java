/*
 * Handles the open/delete list from FileHandler.showMessagesMenu for messages and quotes.
 * "messages" calls openMedia, which passes the local path and playable flag to the hosting
 * activity, and "delete" opens a yes/no dialog before anything reaches the callback.
 */
package mobile9.common;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.mobile9.cronus.R;

import java.util.List;

import mobile9.adapter.model.DownloadItem;
import mobile9.backend.model.GalleryFile;

class MessagesMenuListener implements DialogInterface.OnClickListener {

    final FileHandler           handler;
    final List<String>          items;
    final GalleryFile           file;
    final DownloadItem          item;
    final FileHandler.Callback  callback;

    MessagesMenuListener(FileHandler fileHandler, List<String> items, GalleryFile file, DownloadItem item, FileHandler.Callback callback) {
        this.handler = fileHandler;
        this.items = items;
        this.file = file;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Position and key stay aligned because the labels array was built from items in order.
        switch (items.get(which)) {
            case "messages":
                handler.openMedia(file);
                break;
            case "delete":
                new AlertDialog.Builder(handler.context).setMessage(R.string.delete_this_file).setPositiveButton(R.string.yes, new DeleteConfirmListener(handler, callback, item)).setNegativeButton(R.string.no, null).show();
                break;
        }
    }
}
