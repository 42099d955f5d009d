/*
 * Yes button of every delete confirmation. It deletes nothing itself and only hands the stored
 * item to Callback.onItemSelected; menus add a delete row only when a callback exists, so callback
 * is set on each path shown.
 */
package mobile9.common;

import android.content.DialogInterface;

import mobile9.adapter.model.DownloadItem;

class DeleteConfirmListener implements DialogInterface.OnClickListener {

    final FileHandler           handler;
    final FileHandler.Callback  callback;
    final DownloadItem          item;

    DeleteConfirmListener(FileHandler handler, FileHandler.Callback callback, DownloadItem item) {
        this.handler = handler;
        this.callback = callback;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.onItemSelected(item);
    }
}
