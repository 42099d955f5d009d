/*
 * Handles the watch/delete list built inline in FileHandler.handleItem for videos. Watching first
 * asks Ad to show a video ad, with a VideoAdListener that plays the file once the ad closes;
 * "delete" shows a yes/no confirmation.
 */
package mobile9.common;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.mobile9.cronus.R;

import java.util.List;

import mobile9.adapter.model.DownloadItem;
import mobile9.backend.model.GalleryFile;

class VideoMenuListener implements DialogInterface.OnClickListener {

    final FileHandler           handler;
    final List<String>          items;
    final GalleryFile           file;
    final DownloadItem          item;
    final FileHandler.Callback  callback;

    VideoMenuListener(FileHandler handler, List<String> items, GalleryFile file, DownloadItem item, FileHandler.Callback callback) {
        this.handler = handler;
        this.items = items;
        this.file = file;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (items.get(which)) {
            case "watch":
                // When showVideoAd returns false, openVideo runs immediately; when it returns
                // true, playback happens later from VideoAdListener.onAdClosed.
                if (!Ad.showVideoAd(new VideoAdListener(VideoMenuListener.this)))
                    handler.openVideo(file);
                break;
            case "delete":
                new AlertDialog.Builder(handler.context).setMessage(R.string.delete_this_file).setPositiveButton(R.string.yes, new DeleteConfirmListener(handler, callback, item)).setNegativeButton(R.string.no, null).show();
                break;
        }
    }
}
