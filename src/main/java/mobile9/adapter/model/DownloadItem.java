/*
 * Represents one GalleryFile as a download-list row that carries a selection flag, a status code
 * and an optional one-shot progress snapshot. bindViewHolder draws the row from these. Ringtones
 * get a media image with duration, other files get a thumbnail, and progress or failure text is
 * then overlaid according to the status. setSelected updates both the flag and the checkbox kept
 * from the last bind. setInitialProgress and setInitialMax seed the progress bar for the next bind
 * only.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.mobile9.cronus.R;

import mobile9.backend.model.GalleryFile;
import mobile9.core.App;
import mobile9.util.Utils;

public class DownloadItem {

    public static final int LAYOUT_ID = R.layout.cell_download_item;

    private GalleryFile mFile;
    /**
     * This is the checkbox of the holder the item was last bound to, and it is null before the
     * first bind.
     */
    private CheckBox mCheckBox;
    private boolean mSelected;
    private int mStatus;

    /**
     * A value of -1 means no snapshot is pending; bindViewHolder applies both values once while
     * status is 1 and then resets them to -1.
     */
    private int mInitialProgress = -1;
    private int mInitialMax = -1;

    public DownloadItem(GalleryFile file, int status) {
        this.mFile = file;
        this.mStatus = status;
    }

    /**
     * Keeps the bound checkbox so that setSelected acts on this row's current view; a shown
     * checkbox is checked from this row's own selection.
     */
    public void bindViewHolder(DownloadItem$ViewHolder holder, int position, boolean selectionMode) {
        mCheckBox = holder.checkbox;

        // Both the tap view and the checkbox carry the position, and they are re-tagged on every
        // bind because holders are reused.
        if (holder.tapView != null) {
            holder.tapView.setTag(position);
        }
        if (holder.checkbox != null) {
            holder.checkbox.setTag(position);
        }
        if (holder.title != null) {
            holder.title.setText(mFile.name);
        }
        if (holder.checkbox != null) {
            // Rows at status 1 never show a checkbox. Hiding also unchecks it.
            if (selectionMode && getStatus() != 1) {
                holder.checkbox.setVisibility(View.VISIBLE);
                holder.checkbox.setEnabled(true);
                holder.checkbox.setChecked(mSelected);
            } else {
                holder.checkbox.setVisibility(View.GONE);
                holder.checkbox.setChecked(false);
            }
        }

        // Ringtone rows hide the thumbnail and show the media image, the duration and the message
        // area.
        if (mFile.isRingtones()) {
            holder.thumb.setVisibility(View.INVISIBLE);
            holder.media.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.duration.setText(mFile.getDuration());
            holder.duration.setVisibility(View.VISIBLE);
            holder.messageView.setVisibility(View.VISIBLE);

            FrameLayout.LayoutParams mediaParams = (FrameLayout.LayoutParams) holder.media.getLayoutParams();
            // The left margin becomes 58dp in selection mode and 20dp otherwise, and the other
            // margins are kept as they are.
            mediaParams.setMargins(Utils.dpToPx(selectionMode ? 58 : 20), mediaParams.topMargin, mediaParams.rightMargin, mediaParams.bottomMargin);

            // The media image is clickable only outside selection mode and at status 3.
            holder.media.setClickable(!selectionMode && getStatus() == 3);
        } else {
            holder.media.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.thumb.setVisibility(View.VISIBLE);

            // Other files load their thumb URL. When thumb is null or empty, they fall back to the
            // first preview, if any exists.
            if (mFile.thumb != null && !mFile.thumb.isEmpty()) {
                App.getImageLoader().load(mFile.thumb).into(holder.thumb, null);
            } else if (mFile.previews != null && mFile.previews.length > 0) {
                App.getImageLoader().load(mFile.previews[0]).into(holder.thumb, null);
            }
            holder.duration.setVisibility(View.GONE);
            holder.messageView.setVisibility(View.GONE);
        }

        // The message text is hidden first and shown again only by the status branches below, so
        // statuses other than 1 and -1 show no message.
        holder.message.setVisibility(View.GONE);

        if (getStatus() == 1) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.message.setText(R.string.downloading);
            holder.message.setVisibility(View.VISIBLE);
            holder.messageView.setVisibility(View.VISIBLE);

            // A pending snapshot is applied once. A max of 0 makes the bar indeterminate;
            // otherwise the bar and percentage are set. For example, progress 30 of max 120 shows
            // "25%". Both fields then return to -1, so later binds leave the bar as it is.
            if (mInitialMax >= 0) {
                if (mInitialMax == 0) {
                    holder.progressBar.setIndeterminate(true);
                } else {
                    holder.progressBar.setIndeterminate(false);
                    holder.progressBar.setMax(mInitialMax);
                    holder.progressBar.setProgress(mInitialProgress);
                    // The float division keeps the fraction: 1 of 3 gives 33.33..., which rounds
                    // to 33.
                    int progress = (int) Math.round((float) mInitialProgress / mInitialMax * 100.0);
                    holder.message.setText(String.format("%d%%", progress));
                }
                mInitialProgress = -1;
                mInitialMax = -1;
            }

        } else if (getStatus() == -1) {
            // Status -1 shows the failure text over an empty bar, with max and progress both set
            // to 0.
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setMax(0);
            holder.progressBar.setProgress(0);
            holder.message.setText(R.string.download_failed);
            holder.message.setVisibility(View.VISIBLE);
            holder.messageView.setVisibility(View.VISIBLE);
        }
    }

    public GalleryFile getFile() {
        return mFile;
    }

    public CheckBox getCheckBox() {
        return mCheckBox;
    }

    public String getId() {
        return mFile.getFileId();
    }

    /**
     * False until the row is selected, and again once it is deselected.
     */
    public boolean isSelected() {
        return mSelected;
    }

    /**
     * The flag is mirrored onto the last bound checkbox at once, so the change shows without a
     * rebind.
     */
    public void setSelected(boolean selected) {
        mSelected = selected;
        if (mCheckBox != null) {
            mCheckBox.setChecked(selected);
        }
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * Changing the status does not redraw the row; the new status takes effect at the next
     * bindViewHolder.
     */
    public void setStatus(int status) {
        this.mStatus = status;
    }

    /**
     * Seeds the progress bar for the next bind while status is 1, and it is cleared once used.
     */
    public void setInitialProgress(int initialProgress) {
        this.mInitialProgress = initialProgress;
    }

    public void setInitialMax(int initialMax) {
        this.mInitialMax = initialMax;
    }
}
