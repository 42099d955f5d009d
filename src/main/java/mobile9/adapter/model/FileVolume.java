package mobile9.adapter.model;

import com.mobile9.cronus.R;

import mobile9.backend.model.MangaVolume;

/**
 * Row for one manga volume, titled with its name; tapping it shows or hides its chapters. The
 * index is the volume's position in the file's volumes.
 */
public class FileVolume {

    public static final int LAYOUT_ID = R.layout.cell_file_volume;

    private MangaVolume mVolume;
    private int mIndex;

    public FileVolume(MangaVolume volume, int index) {
        mVolume = volume;
        mIndex = index;
    }

    /**
     * position is stored on tapView as an Integer tag. An expanded volume turns its chevron over.
     */
    public void bindViewHolder(FileVolume$ViewHolder holder, int position, boolean expanded) {
        if (holder.tapView != null) {
            holder.tapView.setTag(position);
        }

        if (holder.title != null) {
            holder.title.setText(mVolume.name);
        }

        if (holder.chevron != null) {
            holder.chevron.setRotation(expanded ? 180 : 0);
        }
    }

    public int getIndex() {
        return mIndex;
    }
}
