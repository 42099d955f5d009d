/*
 * Fills a file info cell from one gallery file and picks which views to show from the file's
 * family id. Every family except manga shows name, size and extension. Apps and games also show an
 * icon area and a price. Manga shows only its name, joined with the latest chapter name when there
 * is one. The holder must come from the matching cell layout, since no view reference is checked
 * for null.
 */
package mobile9.adapter.model;

import android.view.View;

import com.mobile9.cronus.R;

import mobile9.backend.model.GalleryFile;
import mobile9.core.App;
import mobile9.util.ResourcesUtil;

public class FileInfo {

    public static final int LAYOUT_ID = R.layout.cell_file_info;

    private GalleryFile mFile;

    public FileInfo(GalleryFile file) {
        mFile = file;
    }

    public void bindViewHolder(FileInfo$ViewHolder viewHolder) {

        String familyId = mFile.getFamilyId();
        // The family id must be non-null because equals is called on it directly; any other family
        // hides the whole icon area.
        if (familyId.equals("apps") || familyId.equals("games")) {
            boolean hasThumb = mFile.thumb != null && !mFile.thumb.isEmpty();
            if (hasThumb) {
                App.getImageLoader()
                    .load(mFile.thumb)
                    .into(viewHolder.appIcon, null);

                viewHolder.appIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.appIcon.setVisibility(View.INVISIBLE);
            }

            // The text placeholder is shown only when there is no thumbnail. The icon is made
            // INVISIBLE rather than GONE, so it keeps its layout space under the placeholder.
            viewHolder.noIcon.setVisibility(hasThumb ? View.GONE : View.VISIBLE);

            viewHolder.iconView.setVisibility(View.VISIBLE);

            if (mFile.price != null) {
                // A price of "free" is replaced by the localized free string in upper case; any
                // other price is shown as given. With a null price, the label keeps whatever text
                // it held before.
                viewHolder.price.setText(mFile.price.equals("free") ? ResourcesUtil.getString(R.string.free).toUpperCase() : mFile.price);
            }

            viewHolder.price.setVisibility(View.VISIBLE);
        } else {
            viewHolder.iconView.setVisibility(View.GONE);
        }

        if (familyId.equals("manga")) {
            if (mFile.latest_chapter == null || mFile.latest_chapter.name == null) {
                viewHolder.name.setText(mFile.name);
            } else {
                // For example, name "Title" and chapter "Chapter 5" give "Title - Chapter 5". The
                // manga branch leaves the size and extension views as they were.
                viewHolder.name.setText(String.format("%s - %s", mFile.name, mFile.latest_chapter.name));
            }
        } else {
            viewHolder.name.setText(mFile.name);
            viewHolder.size.setText(mFile.size);
            viewHolder.size.setVisibility(View.VISIBLE);

            if (mFile.ext != null) {
                viewHolder.ext.setText(mFile.ext.toUpperCase());
            }

            viewHolder.ext.setVisibility(View.VISIBLE);
        }
    }

}
