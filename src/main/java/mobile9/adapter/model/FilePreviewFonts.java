/*
 * Loads the first preview URL of a gallery file into a font preview cell when it has an image
 * view. The previews array must be non-null and non-empty, or indexing fails.
 */
package mobile9.adapter.model;

import com.mobile9.cronus.R;

import mobile9.backend.model.GalleryFile;
import mobile9.core.App;

public class FilePreviewFonts {

    public static final int LAYOUT_ID = R.layout.cell_file_preview_fonts;

    private GalleryFile mFile;

    public FilePreviewFonts(GalleryFile file) {
        mFile = file;
    }

    public void bindViewHolder(FilePreviewFonts$ViewHolder viewHolder) {
        if (viewHolder.previewImg != null) {
            App.getImageLoader().load(mFile.previews[0]).into(viewHolder.previewImg, null);
        }
    }
}
