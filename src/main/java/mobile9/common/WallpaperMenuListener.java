/*
 * Handles the set, preview and delete rows of the wallpaper menu from
 * FileHandler.showWallpaperMenu. Setting delegates to FileHandler.setWallpaper, which skips a
 * missing file and otherwise runs WallpaperTask in the background; previewing opens
 * PreviewActivity with the file serialized to JSON; delete asks for confirmation first.
 */
package mobile9.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.mobile9.cronus.R;

import java.util.List;

import mobile9.activity.PreviewActivity;
import mobile9.adapter.model.DownloadItem;
import mobile9.backend.model.GalleryFile;
import mobile9.core.App;

class WallpaperMenuListener implements DialogInterface.OnClickListener {

    final FileHandler           handler;
    final List<String>          items;
    final GalleryFile           file;
    final DownloadItem          item;
    final FileHandler.Callback  callback;

    WallpaperMenuListener(FileHandler handler, List<String> items, GalleryFile file, DownloadItem item, FileHandler.Callback callback) {
        this.handler = handler;
        this.items = items;
        this.file = file;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (items.get(which)) {
            case "wallpaper":
                handler.setWallpaper(file);
                break;
            case "view":
                Intent intent = new Intent(handler.context, PreviewActivity.class);
                // PreviewActivity gets the file as Gson JSON under "file_info", the same key
                // openVideo uses, here serialized with the GalleryFile type.
                intent.putExtra("file_info", App.getGson().toJson(file, GalleryFile.class));
                handler.context.startActivity(intent);
                break;
            case "delete":
                new AlertDialog.Builder(handler.context).setMessage(R.string.delete_this_file).setPositiveButton(R.string.yes, new DeleteConfirmListener(handler, callback, item)).setNegativeButton(R.string.no, null).show();
                break;
        }
    }
}
