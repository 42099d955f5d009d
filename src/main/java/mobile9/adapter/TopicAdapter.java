/*
 * Drives a RecyclerView of mixed rows from the untyped items list: headers, buttons, file cards,
 * blank and spacer rows, horizontal overflow strips and more-cards. Each item's class maps to an
 * integer view type, and that type picks both the layout and the bind path. One adapter instance
 * is the click listener for every tappable view it inflates, and onClick turns a tap back into an
 * item through the view's tag before forwarding it to the TopicAdapter$Listener. Audio cards carry
 * a RingtonesItem in the media view's tag, and activeRingtone tracks the last one clicked so
 * AudioPlayer can be reset when another card plays or a recycled view is rebound.
 */
package mobile9.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mobile9.cronus.R;

import java.util.ArrayList;
import java.util.List;

import mobile9.adapter.holder.TopicViewHolder;
import mobile9.adapter.model.ButtonItem;
import mobile9.adapter.model.FileCardItem;
import mobile9.adapter.model.FileCardItem$ViewHolder;
import mobile9.adapter.model.HeaderItem;
import mobile9.adapter.model.OverflowMoreCard;
import mobile9.adapter.model.OverflowScrollItem;
import mobile9.adapter.model.RingtonesItem;
import mobile9.adapter.model.Spacer;
import mobile9.adapter.model.TopicBlank;
import mobile9.backend.model.Category;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.GalleryFolder;
import mobile9.backend.model.GalleryTopic;
import mobile9.backend.model.TagResult;
import mobile9.common.AudioPlayer;
import mobile9.core.App;

public class TopicAdapter extends RecyclerView.Adapter implements View.OnClickListener, OverflowScrollAdapter$Listener, AudioPlayer.Listener {

    public Context context;
    /**
     * Rows in display order; any object type may be added because getItemViewType dispatches on
     * the runtime class, and callers changing it must notify the adapter as RecyclerView requires.
     */
    public List<Object> items = new ArrayList<>();
    public TopicAdapter$Listener listener;
    /**
     * Restored from the saved instance state in the constructor when present, otherwise left null.
     */
    public TagResult topicInfo;

    /**
     * Ringtone card from the last media tap, or null before any media tap; exposed to AudioPlayer
     * through getCurrentItem.
     */
    private RingtonesItem activeRingtone;
    public String familyFilter; // When set, used as the family id of every file card

    public TopicAdapter(Context context, TopicAdapter$Listener listener, Bundle savedInstanceState) {
        this.context = context;
        this.listener = listener;
        // Only a non-null bundle holding a "topic_info" string restores topicInfo; the string is
        // parsed as TagResult JSON with the app's shared Gson, which throws on malformed JSON.
        if (savedInstanceState != null) {
            String topicInfoJson = savedInstanceState.getString("topic_info");
            if (topicInfoJson != null) {
                topicInfo = App.getGson().fromJson(topicInfoJson, TagResult.class);
            }
        }
    }

    // View type of the item at the given position
    @Override
    public final int getItemViewType(int position) {
        // Codes 1 to 5 are fixed for header, blank, spacer, overflow scroll and overflow more
        // rows; button and card codes come from their own classes and must stay clear of 1 to 5
        // and of each other, because both onCreateViewHolder and onBindViewHolder dispatch on the
        // number alone.
        Object item = items.get(position);
        if (item instanceof HeaderItem) {
            return 1;
        } else if (item instanceof ButtonItem) {
            return ((ButtonItem) item).getType();
        } else if (item instanceof FileCardItem) {
            // With a filter set, every card resolves to the same section card type regardless of
            // its own family id.
            String familyId = familyFilter == null ? ((FileCardItem)item).getFamilyId() : familyFilter;
            return FileCardItem.getSectionCardType(familyId);
        } else if (item instanceof TopicBlank) {
            return 2;
        } else if (item instanceof Spacer) {
            return 3;
        } else if (item instanceof OverflowScrollItem) {
            return 4;
        } else if (item instanceof OverflowMoreCard) {
            return 5;
        }
        // Any other item class gets RecyclerView's default type 0.
        return super.getItemViewType(position);
    }

    // Number of items
    @Override
    public final int getItemCount() {
        return items.size();
    }

    // Inflates the layout for the view type and wires the click listeners
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Checks run in this order, so a code accepted by ButtonItem.isMatchingViewType is taken
        // before the fixed codes and FileCardItem codes; layout stays 0 when nothing matches.
        int layout = 0;
        if (ButtonItem.isMatchingViewType(viewType)) {
            layout = R.layout.cell_button;
        } else if (viewType == 1) {
            layout = R.layout.cell_header;
        } else if (viewType == 2) {
            layout = R.layout.cell_topic_blank;
        } else if (viewType == 3) {
            layout = R.layout.item_spacer;
        } else if (FileCardItem.isMatchingViewType(viewType)) {
            layout = FileCardItem.getLayout(viewType);
        } else if (viewType == 4) {
            layout = R.layout.cell_overflow_scroll_item;
        } else if (viewType == 5) {
            layout = R.layout.cell_overflow_more_card;
        }
        View base = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        // TopicViewHolder builds every sub-holder over this one view, and the null checks attach
        // this adapter only where a sub-holder's tapView is non-null.
        TopicViewHolder holder = new TopicViewHolder(base);
        if (holder.buttonHolder.tapView != null) {
            // Every tap view shares this adapter as listener, and onClick casts its tag to an
            // Integer position, so each one needs that tag before it can be tapped.
            holder.buttonHolder.tapView.setOnClickListener(this);
        }
        if (holder.headerHolder.tapView != null) {
            holder.headerHolder.tapView.setOnClickListener(this);
        }
        if (holder.cardHolder.tapView != null) {
            holder.cardHolder.tapView.setOnClickListener(this);
        }
        // Only view type CARD_AUDIO, which the bind step treats as ringtone cards, gets a media click.
        // Other card types leave media untouched.
        if (holder.cardHolder.media != null && viewType == FileCardItem.CARD_AUDIO) {
            holder.cardHolder.media.setOnClickListener(this);
        }
        if (holder.overflowMoreHolder.tapView != null) {
            holder.overflowMoreHolder.tapView.setOnClickListener(this);
        }
        return holder;
    }

    // Binds the item at the given position to the holder
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TopicViewHolder viewHolder = (TopicViewHolder)holder;
        Object item = items.get(position);
        // Recomputed with the same rules used for creation, including the familyFilter override,
        // so the branch matches the inflated layout; spacer rows (type 3) have no branch and bind
        // nothing.
        int viewType = getItemViewType(position);
        if (viewType == 1) {
            ((HeaderItem)item).bindViewHolder(viewHolder.headerHolder, position);
        } else if (viewType == 2) {
            ((TopicBlank)item).bindViewHolder(viewHolder.blankHolder);
        } else if (ButtonItem.isMatchingViewType(viewType)) {
            ((ButtonItem)item).bindViewHolder(viewHolder.buttonHolder, position);
        } else if (FileCardItem.isMatchingViewType(viewType)) {
            FileCardItem$ViewHolder hold = viewHolder.cardHolder;
            ((FileCardItem)item).bindViewHolder(hold, position, viewType);

            // For ringtone cards, stop playback of the item previously bound to this view and attach a new one
            if (viewType == FileCardItem.CARD_AUDIO) {
                // On a view's first bind the tag is null and nothing is reset; on a recycled view
                // it still holds the RingtonesItem of the row shown before.
                RingtonesItem oldRingtone = (RingtonesItem)hold.media.getTag();
                if (oldRingtone != null && oldRingtone.isActive()) {
                    AudioPlayer.reset();
                }
                // A new RingtonesItem per bind records the current position, which onClick later
                // uses to find the FileCardItem; activeRingtone may still refer to the replaced
                // object.
                RingtonesItem ringtone = new RingtonesItem(hold.media, hold.progress, hold.duration, hold.folderView, position);
                hold.media.setTag(ringtone);
            }
        } else if (viewType == 4) {
            ((OverflowScrollItem)item).bindViewHolder(viewHolder.overflowScrollHolder, TopicAdapter.this);
        } else if (viewType == 5) {
            ((OverflowMoreCard)item).bindViewHolder(viewHolder.overflowMoreHolder, position);
        }
    }

    @Override
    public void onClick(View view) {
        // Figure out which item in the view list we are clicking
        if (listener == null) {
            return;
        }
        // Only CARD_AUDIO cards have a media listener, and their media tag holds a RingtonesItem
        // rather than an Integer position.
        if (view.getId() == R.id.media) {
            RingtonesItem clickedRingtone = (RingtonesItem)view.getTag();
            if (clickedRingtone != null) {
                // Reset happens only when a different position is already active; e.g. active at
                // 4, tap at 7 resets and makes 7 active, while tapping 4 again skips the reset and
                // repeats onFilePlay.
                if (activeRingtone != null && activeRingtone.isActive() && activeRingtone.getPosition() != clickedRingtone.getPosition()) {
                    AudioPlayer.reset();
                }
                activeRingtone = clickedRingtone;
                activeRingtone.setActive(true);
                int position = clickedRingtone.getPosition();
                // The cast assumes the item at the ringtone's stored position is still a
                // FileCardItem, which holds while items is unchanged since that card was bound.
                FileCardItem fileCard = (FileCardItem)items.get(position);
                listener.onFilePlay(fileCard.getFile());
            }
            return;
        }
        // A null tag throws NullPointerException on unboxing and a non-Integer tag throws
        // ClassCastException.
        int pos = (Integer)view.getTag();
        Object item = items.get(pos);
        // Only R.id.tap views produce callbacks; any other id reaching here ends after the lookup.
        if (view.getId() == R.id.tap) {
            if (item instanceof FileCardItem) {
                listener.onFileSelected(((FileCardItem)item).getFile());
            } else if (item instanceof HeaderItem) {
                HeaderItem header = (HeaderItem)item;
                GalleryTopic topic = header.getTopic();
                GalleryCollection collection = header.getCollection();
                // A header with both a topic and a collection reports only the topic; with
                // neither, the tap does nothing.
                if (topic != null) {
                    listener.onTopicSelected(topic);
                } else if (collection != null) {
                    listener.onCollectionSelected(collection);
                }
            } else if (item instanceof ButtonItem) {
                ButtonItem button = (ButtonItem)item;
                // Only TYPE_SUGGESTION and TYPE_TOPIC buttons produce a callback. Other button types are
                // ignored.
                if (button.getType() == ButtonItem.TYPE_SUGGESTION) {
                    listener.onSuggestionSelected(button.getSuggestion());
                } else if (button.getType() == ButtonItem.TYPE_TOPIC) {
                    listener.onTopicSelected(button.getTopic());
                }
            } else if (item instanceof OverflowMoreCard) {
                OverflowMoreCard overflowMore = (OverflowMoreCard)item;
                // Same precedence as headers: topic first, then collection, else nothing.
                GalleryTopic topic = overflowMore.getTopic();
                if (topic != null) {
                    listener.onTopicSelected(topic);
                } else {
                    GalleryCollection collection = overflowMore.getCollection();
                    if (collection != null) {
                        listener.onCollectionSelected(collection);
                    }
                }
            }
        }
    }

    /**
     * Callbacks from the horizontal strips, which onBindViewHolder binds with this adapter as
     * their listener, are forwarded to the same TopicAdapter$Listener, each guarded against a null
     * listener.
     */
    @Override
    public final void onFileClicked(File file) {
        if (listener != null) {
            listener.onFileSelected(file);
        }
    }

    @Override
    public final void onCollectionClicked(GalleryCollection collection) {
        if (listener != null) {
            listener.onCollectionSelected(collection);
        }
    }

    @Override
    public final void onTopicClicked(GalleryTopic topic) {
        if (listener != null) {
            listener.onTopicSelected(topic);
        }
    }

    @Override
    public final void onFolderClicked(GalleryFolder folder) {
        // Folders are ignored here
    }

    @Override
    public final void onButtonClicked(String action, Category category) {
        // Buttons are ignored here
    }

    /**
     * Gives AudioPlayer the ringtone from the last media tap, or null if none was tapped yet.
     */
    @Override
    public final RingtonesItem getCurrentItem() {
        return activeRingtone;
    }

    /**
     * Runnable form of notifyDataSetChanged, so a full refresh can be handed to a Handler or a
     * view post instead of being called directly; it holds a strong reference to the adapter.
     */
    private static class NotifyRunnable implements Runnable {
        final TopicAdapter adapter;

        public NotifyRunnable(TopicAdapter topicAdapter) {
            this.adapter = topicAdapter;
        }

        @Override
        public void run() {
            this.adapter.notifyDataSetChanged();
        }
    }
}
