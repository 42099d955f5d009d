/*
 * Handles the play/delete list from FileHandler.showAudiobookMenu. The tapped index is looked up
 * in the same key list the labels were built from, so "audiobooks" hands the file to the hosting
 * activity through openAudiobook and "delete" asks for confirmation first.
 */
package mobile9.common;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.mobile9.cronus.R;

import java.util.List;

import mobile9.adapter.model.DownloadItem;
import mobile9.backend.model.GalleryFile;

class AudiobookMenuListener implements DialogInterface.OnClickListener {

    final FileHandler           handler;
    final List<String>          items;
    final GalleryFile           file;
    final DownloadItem          item;
    final FileHandler.Callback  callback;

    AudiobookMenuListener(FileHandler handler, List<String> items, GalleryFile file, DownloadItem item, FileHandler.Callback callback) {
        this.handler = handler;
        this.items = items;
        this.file = file;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The switch matches keys rather than positions, so adding rows only needs labels and keys
        // appended in the same order.
        switch (items.get(which)) {
            case "audiobooks":
                handler.openAudiobook(file);
                break;
            case "delete":
                new AlertDialog.Builder(handler.context).setMessage(R.string.delete_this_file).setPositiveButton(R.string.yes, new DeleteConfirmListener(handler, callback, item)).setNegativeButton(R.string.no, null).show();
                break;
        }
    }
}
