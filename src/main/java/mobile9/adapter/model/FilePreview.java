/*
 * Loads a gallery file's preview image into a preview cell and reveals one extra view chosen from
 * the file's ids.
 */
package mobile9.adapter.model;

import android.view.View;

import com.mobile9.cronus.R;

import mobile9.backend.model.GalleryFile;
import mobile9.core.App;

public class FilePreview {

    public static final int LAYOUT_ID = R.layout.cell_file_preview;

    private GalleryFile mFile;

    public FilePreview(GalleryFile file) {
        mFile = file;
    }

    public void bindViewHolder(FilePreview$ViewHolder viewHolder) {
        String previewImgUrl = mFile.getPreviewImg();
        // A null or empty URL skips loading, but the image view is still made visible.
        if (previewImgUrl != null && !previewImgUrl.isEmpty()) {
            App.getImageLoader().load(previewImgUrl).into(viewHolder.previewImg, null);
        }

        viewHolder.previewImg.setVisibility(View.VISIBLE);

        String familyId = mFile.getFamilyId();
        String familyCategoryId = mFile.getFamilyCategoryId();

        // The checks run in order and the first match wins: a video family or category shows the
        // play button, audiobooks swap the logo for the audio image, a GIF that is not animating
        // shows the GIF button, and anything else shows the preview view. An animating GIF falls
        // to the last branch. Both ids must be non-null.
        if (familyId.equals("videos") || familyCategoryId.equals("video")) {
            viewHolder.videoMediaBtn.setVisibility(View.VISIBLE);
        } else if (familyId.equals("audiobooks")) {
            viewHolder.logo.setVisibility(View.GONE);
            viewHolder.audio.setVisibility(View.VISIBLE);
        } else if (familyCategoryId.equals("gif") && !viewHolder.gif.isAnimating()) {
            viewHolder.gifBtn.setVisibility(View.VISIBLE);
        } else {
            viewHolder.preview.setVisibility(View.VISIBLE);
        }
    }
}
