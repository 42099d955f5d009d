/*
 * Shows downloads in a RecyclerView in two modes: showFamilies lists one row per family id with
 * its count, and showItems lists the download items, each mode ending with a spacer row. Item rows
 * with status 1 register their progress bar and message in progressViews under the item id, and
 * updateProgress writes download sizes into those views, holding one early batch in
 * pendingDownloads until such a view is bound. In selection mode a tap toggles the row's checkbox
 * and the selected count goes to the listener; otherwise taps open items, gallery files or family
 * paths. Media buttons keep a single active RingtonesItem and reset AudioPlayer when another row's
 * button is tapped.
 */
package mobile9.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.mobile9.cronus.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import mobile9.adapter.holder.DownloadViewHolder;
import mobile9.adapter.model.DownloadFamily;
import mobile9.adapter.model.DownloadItem;
import mobile9.adapter.model.DownloadItem$ViewHolder;
import mobile9.adapter.model.RingtonesItem;
import mobile9.adapter.model.Spacer;
import mobile9.common.AudioPlayer;
import mobile9.service.DownloadService$DownloadInfo;
import mobile9.util.Utils;

/**
 * @ingroup Adapter
 * 
 * @brief Adapter for downloaded items.
 * 
 * This class is responsible for adapting the dataset of downloaded items to the RecyclerView.
 * 
 */
public class DownloadAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener, AudioPlayer.Listener {

    /**
     * The last tapped media state, returned by getCurrentItem.
     */
    private RingtonesItem activeMedia;

    public List<Object> items = new ArrayList<Object>();
    /**
     * Passed to every item at bind time; leaving selection mode clears every item's selected flag.
     */
    private boolean inSelectionMode;

    /**
     * Set only while no progress view exists; the next bind of a status-1 row applies it and
     * clears it.
     */
    public Map<String, DownloadService$DownloadInfo> pendingDownloads;
    /**
     * Item id to the views that show its progress; an entry is removed when its progress bar is
     * rebound to another row.
     */
    public Map<String, DownloadAdapter$ProgressView> progressViews = new HashMap<String, DownloadAdapter$ProgressView>();

    /**
     * Public and set from outside: the row at this position is checked at its next bind in
     * selection mode, then the value returns to -1.
     */
    public int checkedPosition = -1;
    public Context context;
    public DownloadAdapter$Listener listener;

    /**
     * @ingroup Adapter
     *
     * @brief Creates the view holder for the given view type
     */
    @Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Type 1 inflates the download cell, 2 the family cell and 3 the spacer.
        int layoutId = 0;
        switch (viewType) {
            case 1:
                layoutId = R.layout.cell_download_item;
                break;
            case 2:
                layoutId = R.layout.cell_download_family;
                break;
            case 3:
                layoutId = R.layout.item_spacer;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        DownloadViewHolder downloadViewHolder = new DownloadViewHolder(view);
        // Listeners are attached once per holder, so recycled views keep them; family cells route
        // their taps through the same onClick.
        if (downloadViewHolder.downloadItemHolder.tapView != null) {
            downloadViewHolder.downloadItemHolder.tapView.setOnClickListener(this);
            downloadViewHolder.downloadItemHolder.tapView.setOnLongClickListener(this);
        }
        if (downloadViewHolder.downloadItemHolder.checkbox != null) {
            downloadViewHolder.downloadItemHolder.checkbox.setOnCheckedChangeListener(this);
        }
        if (downloadViewHolder.downloadItemHolder.media != null) {
            downloadViewHolder.downloadItemHolder.media.setOnClickListener(this);
        }
        if (downloadViewHolder.downloadFamilyHolder.tapView != null) {
            downloadViewHolder.downloadFamilyHolder.tapView.setOnClickListener(this);
        }

        return downloadViewHolder;
    }
    /**
     * @ingroup Adapter
     *
     * @brief Binds the item at the given position to the view holder.
     */
    @Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

                DownloadViewHolder downloadViewHolder = (DownloadViewHolder)holder;
                Object item = items.get(position);

        int viewType = getItemViewType(position);

        if (viewType == 1) {
            DownloadItem$ViewHolder downloadItemHolder = downloadViewHolder.downloadItemHolder;
            // The checkbox shows this row's own selection without reporting it as a change.
            downloadItemHolder.checkbox.setOnCheckedChangeListener(null);
            ((DownloadItem)item).bindViewHolder(downloadItemHolder, position, inSelectionMode);
            downloadItemHolder.checkbox.setOnCheckedChangeListener(this);
            // Checked only after the listener is attached again, so onCheckedChanged runs if the
            // box was unchecked and the new count reaches the listener; rows with status 1 are
            // never checked here.
            if (inSelectionMode && ((DownloadItem)item).getStatus() != 1) {
                if (checkedPosition != -1 && checkedPosition == position) {
                    checkedPosition = -1;
                    downloadItemHolder.checkbox.setChecked(true);
                }
            }

            // A recycled view drops the id of the row it showed before, so that download's
            // progress no longer reaches it.
            for (Iterator<DownloadAdapter$ProgressView> it = progressViews.values().iterator(); it.hasNext(); ) {
                if (it.next().progressBar == downloadItemHolder.progressBar) {
                    it.remove();
                }
            }

            if (((DownloadItem)item).getStatus() == 1) {
                // The item id now maps to this row's views, so updateProgress can reach them.
                progressViews.put(((DownloadItem)item).getId(), new DownloadAdapter$ProgressView(downloadItemHolder.progressBar, downloadItemHolder.message));
                if (pendingDownloads != null) {
                    // Applies the held batch now that a view exists, then clears it so it is
                    // applied once.
                    updateProgress(pendingDownloads);
                    pendingDownloads = null;
                }
            }

            RingtonesItem oldMedia = (RingtonesItem)downloadItemHolder.media.getTag();
            // Any rebind of a holder whose media was active resets the player, even when the row
            // keeps its position.
            if (oldMedia != null && oldMedia.isActive()) {
                AudioPlayer.reset();
            }

            // A new tag on every bind records this position, which onClick uses to find the
            // download item.
            RingtonesItem imp = new RingtonesItem(downloadItemHolder.media, downloadItemHolder.progressBar, downloadItemHolder.duration, null, position);
            downloadItemHolder.media.setTag(imp);

        } else if (viewType == 2) {
            ((DownloadFamily)item).bindViewHolder(downloadViewHolder.downloadFamilyHolder, position);
        }
    }

    /**
	 * @param context
	 * @param listener
	 */
	public DownloadAdapter(Context context, DownloadAdapter$Listener listener) {

	    this.context = context;
	    this.listener = listener;
	}

    /**
     * @brief Displays the download type and items count
     */
    public final void showFamilies(SortedSet<Map.Entry<String, Integer>> familiesMap) {
        // An empty map leaves the list empty, with no spacer row.
        items.clear();

        if (!familiesMap.isEmpty()) {

            for (Map.Entry<String, Integer> entry : familiesMap) {
                // Rows follow the order of the sorted set, one per family id with its count.
                items.add(new DownloadFamily(entry.getKey(), entry.getValue()));
            }

            // add a spacer after the last family
            items.add(new Spacer());
        }

        // Called on the main thread, which changes the list and notifies at once.
        new NotifyFamiliesRunnable(this).run();
    }
    /**
     * @brief Displays download items List
     */
    public final void showItems(List<DownloadItem> items) {
        // Items are copied into the adapter's own list, so later changes to the caller's list
        // don't show.
        this.items.clear();

        for (DownloadItem downloadItem : items) {
            this.items.add(downloadItem);
        }

        // add a spacer after the last item
        this.items.add(new Spacer());

        // Runs at once on the calling thread, just like calling notifyDataSetChanged directly.
        new NotifyItemsRunnable(this).run();
    }
    /**
	 * @param inSelectionMode
	 * 
	 * @details If not in selection mode, deselects all downloaded items.
	 */
	public final void setSelectionMode(boolean inSelectionMode) {

			this.inSelectionMode = inSelectionMode;
			// The selected flags are cleared without calling onSelectionCountChanged.
			if (!this.inSelectionMode) {
				for (Object item : items) {
					if (item instanceof DownloadItem) {
							((DownloadItem)item).setSelected(false);
				    }
                }
            }

            // Rebinding passes the new mode to every item row.
            notifyDataSetChanged();
        }

        /**
	 * @param downloads
	 *            download infos by item id
	 * 
	 * @details Update progress of downloading items; keeps them until a progress view is bound
	 */
        public final void updateProgress(Map<String, DownloadService$DownloadInfo> downloads) {

            if (downloads != null) {
                // With no progress view bound yet, only the first batch is held; later batches
                // reach the loop below, find no view and change nothing.
                if (progressViews.size() == 0 && pendingDownloads == null) {
                    pendingDownloads = downloads;
                    return;
                }

                for (Map.Entry<String, DownloadService$DownloadInfo> entry : downloads.entrySet()) {
                    DownloadService$DownloadInfo downloadInfo = entry.getValue();

                    // An id with no bound view gives null, which updateProgressView ignores.
                    DownloadAdapter$ProgressView pv = progressViews.get(entry.getKey());
                    updateProgressView(pv, downloadInfo.downloadedSize, downloadInfo.totalSize);
                }
            }
        }

	/**
	 * @param pv
	 *            ProgressView
	 * @param completed
	 *            downloaded size
	 * @param totalSize
	 *            total size, 0 while connecting, -1 if unknown
	 */
	public final void updateProgressView(DownloadAdapter$ProgressView pv, int completed, int totalSize) {

            if (null != pv) {
			// A total of 0 and a total of -1 both show an indeterminate bar, with different
			// messages.
			if (totalSize == 0) {
				pv.progressBar.setIndeterminate(true);
				pv.message.setText(R.string.connecting);
			} 
			else if (totalSize == -1) {
				pv.progressBar.setIndeterminate(true);
				pv.message.setText(R.string.downloading);
			} 
			else {
                pv.progressBar.setIndeterminate(false);
                pv.progressBar.setMax(totalSize);
                pv.progressBar.setProgress(completed);

                // Float division then rounding: 512 of 2048 gives 25, and 1 of 3 gives 33.33,
                // which rounds to 33.
                int percent = (int)Math.round((float)completed / totalSize * 100.0);

                // The percentage and the formatted total size fill the downloading message's
                // format string.
                pv.message.setText(String.format(context.getString(R.string.downloading_percent_of_size), percent, Utils.formatFileSize(totalSize)));

			}
		}
	}
	
	/**
	 * @return Returns the size of items List
	 */
	@Override
	public final int getItemCount() {

		return items.size();
	}

    /**
     * @return Returns the view type of the item at the given position
     */
    @Override
    public final int getItemViewType(int i) {

        // Families, items and spacers map to types 2, 1 and 3.
        Object item = items.get(i);
        if (item instanceof DownloadItem) {
            return 1;
        } else if (item instanceof DownloadFamily) {
            return 2;
        } else if (item instanceof Spacer) {
            return 3;
        }
        return super.getItemViewType(i);
    }
    /*
	 *  Sets the items selected and not selected value
	 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
	 */
	
	@Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        
        // The checkbox tag is expected to hold the row position as an Integer, and that row to be
        // a DownloadItem.
        int position = ((Integer)compoundButton.getTag()).intValue();
        
        ((DownloadItem)items.get(position)).setSelected(isChecked);
        
        if (listener != null) {
        	
        	// The count is redone over the whole list on every change, so the listener always gets
        	// the total selected.
        	int selectedCount = 0;
        	for (Object item : items) {
        		if (item instanceof DownloadItem) {
        			if (((DownloadItem)item).isSelected()) {
        				selectedCount++;
        			}
        		}
        	}
        	listener.onSelectionCountChanged(selectedCount);
        }
    }

    /*
	 * Handles taps on items, media buttons and families
	 *
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {

		if (listener != null) {
			switch (view.getId()) {
			    case R.id.tap:
                    int position = (Integer)view.getTag();

                    Object item = items.get(position);

                    if (item instanceof DownloadItem) {
                        // In selection mode a tap toggles the row's checkbox, which fires
                        // onCheckedChanged, and returns without opening the item.
                        if (inSelectionMode) {
                            CheckBox checkBox = ((DownloadItem)item).getCheckBox();
                            if (checkBox != null) {
                                checkBox.toggle();
                            }
                            return;
                        } 
                        listener.onItemClicked((DownloadItem)item);
                    }
                    break;
                case R.id.media:
                    RingtonesItem media = (RingtonesItem)view.getTag();

                    if (media != null) {
                        // Same rule as elsewhere: the player is reset only when a different row's
                        // media becomes active.
                        if (activeMedia != null && activeMedia.isActive() && activeMedia.getPosition() != media.getPosition()) {
                            AudioPlayer.reset();
                        }
                        activeMedia = media;
                        activeMedia.setActive(true);

                        int pos = media.getPosition();
                        // The tag's saved position selects the download whose gallery file is
                        // reported.
                        DownloadItem downloadItem = (DownloadItem)(items.get(pos));

                        listener.onGalleryFileSelected(downloadItem.getFile());
                    }

                    break;
                case R.id.family:
                    DownloadFamily downloadFamily = null;
                    try {
                        // The family at the tapped row's position supplies its id as the selected
                        // path.
                        downloadFamily = (DownloadFamily)items.get((Integer)view.getTag());
                    } catch (ArrayIndexOutOfBoundsException e) {
                    }
                    if (downloadFamily != null) {
                        listener.onPathSelected(downloadFamily.getFamilyId());
                    }
                    break;
			}
		}
	
	}
	/*
	 * @see android.view.View.OnLongClickListener#onLongClick(android.view.View)
	 */
	
	@Override
    public boolean onLongClick(View view) {
        
		// pass the long-clicked position to the listener
		if (listener != null) {

			// Only item tap views get a long-click listener; their tag holds the row position.
			int index = (Integer)view.getTag();

			listener.onItemLongClicked(index);

			// Returning true consumes the long press, so no click follows it; without a listener,
			// false leaves the event to the view.
			return true;
		}
        return false;
    }

	/*
	 * @see mobile9.common.AudioPlayer.Listener#getCurrentItem()
	 */
	@Override
	public final RingtonesItem getCurrentItem() {

		// Null until the first media tap.
		return activeMedia;
	}

    /**
     * Run by showFamilies on the main thread to redraw the list.
     */
    private static class NotifyFamiliesRunnable implements Runnable {

        @Override
        public void run() {

            // Redraws every row after showFamilies has rebuilt the list.
            adapter.notifyDataSetChanged();
        }

        final DownloadAdapter adapter;

        NotifyFamiliesRunnable(DownloadAdapter adapter) {

            this.adapter = adapter;
        }
    }

    /**
     * Run by showItems on the main thread to redraw the list.
     */
    private static class NotifyItemsRunnable implements Runnable {

        @Override
        public void run() {

            // Redraws every row after showItems has rebuilt the list.
            adapter.notifyDataSetChanged();
        }

        final DownloadAdapter adapter;

        NotifyItemsRunnable(DownloadAdapter adapter) {

            this.adapter = adapter;
        }
    }
}
