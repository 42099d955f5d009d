/*
 * Shows a placeholder cell for a gallery file, sized by the file's family, with either a spinner
 * or an error message. setError stores the message that the next bindViewHolder call displays; a
 * null error means the spinner is shown.
 */
package mobile9.adapter.model;

import android.view.View;
import android.view.ViewGroup;

import com.mobile9.cronus.R;

import mobile9.backend.model.GalleryFile;
import mobile9.util.ResourcesUtil;

public class FileLoading {

    public static final int LAYOUT_ID = R.layout.cell_file_loading;

    private GalleryFile mFile;
    private String mError;

    public FileLoading(GalleryFile file) {
        mFile = file;
    }

    public void setError(String error) {
        mError = error;
    }

    public void bindViewHolder(FileLoading$ViewHolder viewHolder) {

        ViewGroup.LayoutParams layoutParams = viewHolder.container.getLayoutParams();

        switch (mFile.getFamilyId()) {
            case "fonts":
            case "ringtones":
            case "notifications":
                // Fonts, ringtones and notifications use the shorter fonts preview height, and
                // every other family uses the standard preview height. The height is written into
                // the container's existing params object.
                layoutParams.height = ResourcesUtil.getDimensionPixelSize(R.dimen.file_preview_fonts_height);
                break;
            default:
                layoutParams.height = ResourcesUtil.getDimensionPixelSize(R.dimen.file_preview_height);
        }

        // Both states use INVISIBLE, so the hidden view keeps its space.
        if (mError == null) {
            viewHolder.loadingIndicator.setVisibility(View.VISIBLE);
            viewHolder.errorView.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.loadingIndicator.setVisibility(View.INVISIBLE);
            viewHolder.errorView.setVisibility(View.VISIBLE);

            viewHolder.errorLabel.setText(mError);
        }
    }
}
