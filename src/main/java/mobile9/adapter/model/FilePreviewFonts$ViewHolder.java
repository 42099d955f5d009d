/*
 * Holds the preview image and the preview view of a font preview cell, each looked up once by id.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.ImageView;

import com.mobile9.cronus.R;

public class FilePreviewFonts$ViewHolder {

    public ImageView previewImg;
    public View preview;

    public FilePreviewFonts$ViewHolder(View itemView) {
        previewImg = (ImageView) itemView.findViewById(R.id.preview_img);
        preview = itemView.findViewById(R.id.preview);
    }
}
