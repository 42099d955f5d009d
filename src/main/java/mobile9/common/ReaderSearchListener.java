package mobile9.common;

import android.content.DialogInterface;

import mobile9.backend.model.GalleryFile;
import mobile9.util.Utils;

/**
 * Store search for a reader app that matches the file's extension.
 */
class ReaderSearchListener implements DialogInterface.OnClickListener {

    final FileHandler   handler;
    final GalleryFile   file;

    ReaderSearchListener(FileHandler handler, GalleryFile file) {
        this.handler = handler;
        this.file = file;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Utils.openUri(String.format("market://search?q=%s%%20Reader", file.ext.toUpperCase()));
    }
}
