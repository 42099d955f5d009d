/*
 * Handles the font menu from FileHandler.showFontMenu. The list holds the export message, then
 * exactly one of "open_ifont" or "install_ifont" chosen by whether the font app is installed, then
 * "delete"; the message row has no case and triggers nothing.
 */
package mobile9.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.mobile9.cronus.R;

import java.util.List;

import mobile9.adapter.model.DownloadItem;
import mobile9.util.Utils;

class IfontMenuListener implements DialogInterface.OnClickListener {

    final FileHandler           handler;
    final List<String>          items;
    final DownloadItem          item;
    final FileHandler.Callback  callback;

    IfontMenuListener(FileHandler fileHandler, List<String> items, DownloadItem item, FileHandler.Callback callback) {
        this.handler = fileHandler;
        this.items = items;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // open_ifont starts the font app's launcher activity via ACTION_MAIN and CATEGORY_LAUNCHER
        // limited to its package; install_ifont opens its store page; delete leads to
        // confirmation.
        switch (items.get(which)) {
            case "open_ifont":
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setPackage("com.kapp.ifont");
                handler.context.startActivity(intent);
                break;
            case "install_ifont":
                Utils.openUri("market://details?id=com.kapp.ifont");
                break;
            case "delete":
                new AlertDialog.Builder(handler.context).setMessage(R.string.delete_this_file).setPositiveButton(R.string.yes, new DeleteConfirmListener(handler, callback, item)).setNegativeButton(R.string.no, null).show();
                break;
        }
    }
}
