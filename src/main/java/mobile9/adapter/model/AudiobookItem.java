package mobile9.adapter.model;

import com.mobile9.cronus.R;

import java.io.File;

import mobile9.util.Utils;

/**
 * One track of a downloaded audiobook: its local file, its length in seconds and its track number
 * (from 1).
 */
public class AudiobookItem {

    public static final int LAYOUT_ID = R.layout.cell_audiobook;

    private String mPath;
    private int mDuration;
    private int mIndex;

    public AudiobookItem(String path, int duration, int index) {
        mPath = path;
        mDuration = duration;
        mIndex = index;
    }

    /**
     * The duration text is set here, before the adapter builds the row's RingtonesItem, which
     * captures it to restore after playback.
     */
    public void bindViewHolder(AudiobookItem$ViewHolder viewHolder) {
        if (viewHolder.title != null) {
            viewHolder.title.setText(mIndex + ". " + new File(mPath).getName());
        }
        if (viewHolder.duration != null) {
            viewHolder.duration.setText(Utils.formatDuration(mDuration));
        }
    }

    public String getPath() {
        return mPath;
    }
}
