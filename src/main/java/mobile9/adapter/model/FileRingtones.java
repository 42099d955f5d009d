/*
 * Writes a ringtone file's duration into the cell's duration label.
 */
package mobile9.adapter.model;

import com.mobile9.cronus.R;

import mobile9.backend.model.GalleryFile;

public class FileRingtones {

    public static final int LAYOUT_ID = R.layout.cell_file_ringtones;

    private GalleryFile mFile;

    public FileRingtones(GalleryFile file) {
        mFile = file;
    }

    public void bindViewHolder(FileRingtones$ViewHolder viewHolder) {
        if (viewHolder.duration != null) {
            String duration = mFile.getDuration();

            // With an empty duration, a non-empty String tag already on the label is shown
            // instead; for example, an empty duration and tag "0:30" show "0:30". getDuration must
            // not return null.
            if (duration.isEmpty()) {
                String tag = (String) viewHolder.duration.getTag();
                if (tag != null && !tag.isEmpty()) {
                    duration = tag;
                }
            }

            viewHolder.duration.setText(duration);
        }
    }
}
