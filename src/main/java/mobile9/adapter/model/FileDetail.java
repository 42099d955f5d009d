/*
 * Binds a gallery file's detail cell: the download button, and the share button for status files,
 * are enabled only once the file has loaded, then the description, author, timestamp and folder
 * are shown where they have text. The info heading appears when at least one info entry is shown.
 * Views are only switched to visible here, never back to hidden.
 */
package mobile9.adapter.model;

import android.view.View;

import com.mobile9.cronus.R;

import mobile9.backend.model.GalleryFile;

/**
 * Binds the detail section of a gallery file.
 */
public class FileDetail {
    public static final int LAYOUT_ID = R.layout.cell_file_detail;

    private GalleryFile mFile;
    /**
     * False keeps the download button, and the share button for status files, disabled; the
     * one-argument constructor passes true.
     */
    private boolean mHasLoaded;

    public FileDetail(GalleryFile file) {
        this(file, true);
    }

    public FileDetail(GalleryFile file, boolean hasLoaded) {
        mFile = file;
        mHasLoaded = hasLoaded;
    }

    public void bindViewHolder(FileDetail$ViewHolder holder) {
        // Share is enabled or disabled only for status files; for other families its state is left
        // as it is.
        if (mFile.getFamilyId().equals("status")) {
            holder.shareBtn.setEnabled(mHasLoaded);
        }

        holder.downloadBtn.setEnabled(mHasLoaded);

        // inject description
        String description = mFile.getDescription();
        if (!description.isEmpty()) {
            holder.descriptionTitle.setVisibility(View.VISIBLE);
            holder.description.setText(description);
            holder.description.setVisibility(View.VISIBLE);
        }


        String familyId = mFile.getFamilyId();
        String author = mFile.getAuthor();

        // info section must appear whenever there is content in one of these sections
        boolean hasInfo = false;
        // Manga files never show the author or folder entries, even when those have text.
        if (!familyId.equals("manga") && !author.isEmpty()) {
            holder.author.setText(author);
            holder.authorView.setVisibility(View.VISIBLE);
            hasInfo = true;
        }

        if (!mFile.getTimestamp().isEmpty()) {
            holder.timestamp.setText(mFile.getTimestamp());
            holder.timestampView.setVisibility(View.VISIBLE);
            hasInfo = true;
        }

        if (!familyId.equals("manga") && mFile.folder != null && !mFile.folder.isEmpty()) {
            holder.folder.setText(mFile.folder);
            holder.folderView.setVisibility(View.VISIBLE);
            hasInfo = true;
        }

        if (hasInfo) {
            holder.infoTitle.setVisibility(View.VISIBLE);
        }
    }
}
