/*
 * Shows audiobook rows and spacer rows in a RecyclerView and links each row's media button to
 * AudioPlayer. Each bound audiobook row tags its media view with a RingtonesItem that records the
 * row position; a tap reads that tag, resets the player when a different row was active, marks the
 * tapped one active and passes that audiobook's path to the listener. getCurrentItem reports the
 * active row through the AudioPlayer.Listener interface.
 */
package mobile9.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mobile9.cronus.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import mobile9.adapter.holder.AudiobookViewHolder;
import mobile9.adapter.model.AudiobookItem;
import mobile9.adapter.model.AudiobookItem$ViewHolder;
import mobile9.adapter.model.RingtonesItem;
import mobile9.adapter.model.Spacer;
import mobile9.common.AudioPlayer;

/**
 * @ingroup Adapter
 * 
 * @brief Adapter for audiobook items.
 * 
 * This class is responsible for adapting the dataset of audiobook items to the RecyclerView.
 * 
 */
public class AudiobookAdapter extends RecyclerView.Adapter implements View.OnClickListener, AudioPlayer.Listener {

    /**
     * The last tapped row's media state; it is replaced on each media tap and can outlive the
     * row's view.
     */
    private RingtonesItem activeMedia;

    /**
     * Each entry is expected to be an AudiobookItem or a Spacer, which getItemViewType maps to
     * types 1 and 2.
     */
    public List<Object> items = new ArrayList<Object>();
    public AudiobookAdapter$Listener listener;


    /**
     * @ingroup Adapter
     *
     * @brief Creates the view holder for the given view type
     */
    @Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Type 1 inflates the audiobook cell and type 2 the spacer.
        int layoutId = 0;
        switch (viewType) {
            case 1:
                layoutId = R.layout.cell_audiobook;
                break;
            case 2:
                layoutId = R.layout.item_spacer;

        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        AudiobookViewHolder audiobookViewHolder = new AudiobookViewHolder(view);
        // Only audiobook cells have a media view; its click listener is set once here, so recycled
        // holders keep it.
        if (audiobookViewHolder.audiobookHolder.media != null) {
            audiobookViewHolder.audiobookHolder.media.setOnClickListener(this);
        }

        return audiobookViewHolder;
    }

    /**
     * @ingroup Adapter
     *
     * @brief Binds the item at the given position to the view holder.
     */
    @Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		AudiobookViewHolder audiobookViewHolder = (AudiobookViewHolder)holder;

        int viewType = getItemViewType(position);
        Object item = items.get(position);

        // Spacer rows need no binding.
        if (viewType == 1) {
            AudiobookItem$ViewHolder audiobookHolder = audiobookViewHolder.audiobookHolder;
            ((AudiobookItem)item).bindViewHolder(audiobookHolder);

            // A recycled holder may still carry the playing row's tag, so playback stops because
            // this view now shows another item. Bound again at its own position, it keeps its tag
            // and plays on.
            RingtonesItem oldMedia = (RingtonesItem)audiobookHolder.media.getTag();
            if (oldMedia != null && oldMedia.isActive()) {
                if (oldMedia.getPosition() == position) {
                    return;
                }
                AudioPlayer.reset();
            }

            // A new tag on every bind records this position, which onClick uses to find the
            // audiobook.
            RingtonesItem imp = new RingtonesItem(audiobookHolder.media, audiobookHolder.progressBar, audiobookHolder.duration, null, position);
            audiobookHolder.media.setTag(imp);
        }
    }


    public AudiobookAdapter(AudiobookAdapter$Listener listener) {

        this.listener = listener;
    }

    /**
     * @return Returns the view type of the item at the given position
     */
    @Override
    public final int getItemViewType(int i) {

        Object item = items.get(i);
            if (item instanceof AudiobookItem) {
                return 1;
            } else if (item instanceof Spacer) {
            return 2;
        }
        return super.getItemViewType(i);
    }

	@Override
	public final int getItemCount() {

		return items.size();
	}

	@Override
	public void onClick(View view) {

		if (listener != null) {
			switch (view.getId()) {

                case R.id.media:
                    RingtonesItem item = (RingtonesItem)view.getTag();

                    if (item != null) {
                        // The player is reset only when switching rows: tapping the active row
                        // again leaves playback alone, and the tapped item becomes active either
                        // way.
                        if (activeMedia != null && activeMedia.isActive() && activeMedia.getPosition() != item.getPosition()) {
                            AudioPlayer.reset();
                        }
                        activeMedia = item;
                        activeMedia.setActive(true);

                        int position = item.getPosition();
                        // The position saved in the tag at bind time selects the audiobook whose
                        // path is reported.
                        AudiobookItem audiobookItem = (AudiobookItem)(items.get(position));

                        listener.onAudiobookSelected(audiobookItem.getPath());
                    }

                    break;
			}
		}
	}

	@Override
	public final RingtonesItem getCurrentItem() {

		// Null until the first media tap.
		return activeMedia;
	}

    private static class IgnoreCaseComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {

            String p1 = (String)o1;
            String p2 = (String)o2;

            // Compares strings ignoring case: "b" against "A" gives a positive result.
            return p1.compareToIgnoreCase(p2);
        }

        final AudiobookAdapter adapter;

        public IgnoreCaseComparator(final AudiobookAdapter adapter) {

            this.adapter = adapter;
        }
    }

    private static class NotifyRunnable implements Runnable {

        @Override
        public void run() {

            // Redraws the whole list when run.
            adapter.notifyDataSetChanged();
        }

        final AudiobookAdapter adapter;

        public NotifyRunnable(final AudiobookAdapter adapter) {

            this.adapter = adapter;
        }
    }
}
