/*
 * Displays a section as one RecyclerView list built from the mixed objects in items, such as
 * headers, spacers, loading and error rows, buttons, file cards, a horizontal overflow row, a more
 * card and a promo. getItemViewType maps each item's class to an int type. onCreateViewHolder
 * inflates the layout for that type and makes this adapter the click handler. onBindViewHolder
 * casts the item back to its class, binds it, and starts loading the next page when the bound row
 * is near the end. Taps find their item through a position kept in the view tag and are forwarded
 * to SectionAdapter$Listener. Ringtone playback is tracked through activeRingtone and AudioPlayer.
 */
package mobile9.adapter;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mobile9.cronus.R;

import java.util.ArrayList;
import java.util.List;

import mobile9.adapter.holder.SectionViewHolder;
import mobile9.adapter.model.ButtonItem;
import mobile9.adapter.model.ErrorItem;
import mobile9.adapter.model.FileCardItem;
import mobile9.adapter.model.FileCardItem$ViewHolder;
import mobile9.adapter.model.HeaderItem;
import mobile9.adapter.model.LoadingItem;
import mobile9.adapter.model.OverflowMoreCard;
import mobile9.adapter.model.OverflowScrollItem;
import mobile9.adapter.model.RingtonesItem;
import mobile9.adapter.model.SectionPromo;
import mobile9.adapter.model.SectionSpacer;
import mobile9.adapter.model.Spacer;
import mobile9.backend.model.Category;
import mobile9.backend.model.File;
import mobile9.backend.model.Folder;
import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.GalleryFolder;
import mobile9.backend.model.GalleryTopic;
import mobile9.backend.model.SectionResponse;
import mobile9.common.AudioPlayer;
import mobile9.common.Premium$BrowsingLimitCallback;
import mobile9.common.Premium$Callback;
import mobile9.core.Analytics;
import mobile9.util.ResourcesUtil;
import mobile9.util.Utils;

public class SectionAdapter extends RecyclerView.Adapter implements View.OnClickListener, OverflowScrollAdapter$Listener, AudioPlayer.Listener {

    public FragmentActivity context;
    public SectionAdapter$Listener listener;
    public String sectionId;

    /**
     * While true, the near-end check in onBindViewHolder requests no further page. The owner sets
     * it.
     */
    public boolean loading;
    /**
     * Sole data source for the list, where the index equals the adapter position. Click handlers
     * index it with positions saved at bind time, so every change must be followed by a matching
     * notification.
     */
    public List<Object> items = new ArrayList<>();
    /**
     * Unless this is true, onBindViewHolder does not call onLoadMore when no browsing-limit
     * callback is pending.
     */
    public boolean hasMore;
    public int loadedItems = 0;
    public int pageLimit;
    public boolean loaded;
    /**
     * While true, the near-end check requests no page, so a failed load is not retried just by
     * scrolling.
     */
    public boolean hasError;
    public int timestamp;
    /**
     * One-shot gate that is checked on the first near-end bind and then set to null. Later
     * near-end binds fall back to the hasMore check.
     */
    public Premium$BrowsingLimitCallback browsingLimitCallback;

    /**
     * Ringtone row last tapped for playback. getCurrentItem hands it to AudioPlayer, and onClick
     * compares it against new taps.
     */
    private RingtonesItem activeRingtone;

    /**
     * sectionId comes from the "section_id" argument. Null args leave it null.
     */
    public SectionAdapter(FragmentActivity context, SectionAdapter$Listener listener, Bundle args) {
        this.context = context;
        this.listener = listener;
        if (null != args) {
            sectionId = args.getString("section_id");
        }
    }

    /**
     * Sends no notification, so the caller must refresh the view. The loading, hasMore and
     * hasError flags are not touched.
     */
    public final void reset() {
        loadedItems = 0;
        loaded = false;
        items.clear();
    }

    /**
     * Returns null instead of failing when the list is empty or location is at or past the end.
     * For example, with 3 items, location 3 gives null.
     */
    public final Object getItem(int location) {
        int count = items.size();
        return count > 0 && location < count ? items.get(location) : null;
    }

    /**
     * Marks the adapter loaded even when the response has no ads. With ads, it appends a header
     * followed directly by the overflow row, so the header sits above the row it titles. It sends
     * no notification.
     */
    public final void addResponse(SectionResponse response) {
        loaded = true;
        if (response.torvito_ads != null && response.torvito_ads.length > 0) {
            items.add(new HeaderItem(ResourcesUtil.getString(R.string.today_hot_apps)));
            items.add(new OverflowScrollItem(context.getApplicationContext(), response.torvito_ads));
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
        // Numbers 1 to 8 are the fixed types returned by getItemViewType. Button and file card
        // types come from those classes and are recognised by their isMatchingViewType checks.
        int layoutId = 0;
        if (viewType == 1) {
            layoutId = R.layout.cell_gallery_loading;
        } else if (viewType == 2) {
            layoutId = R.layout.cell_header;
        } else if (viewType == 3) {
            layoutId = R.layout.cell_section_spacer;
        } else if (viewType == 4) {
            layoutId = R.layout.item_spacer;
        } else if (viewType == 5) {
            layoutId = R.layout.cell_error;
        } else if (ButtonItem.isMatchingViewType(viewType)) {
            layoutId = R.layout.cell_button;
        } else if (FileCardItem.isMatchingViewType(viewType)) {
            layoutId = FileCardItem.getLayout(viewType);
        } else if (viewType == 6) {
            layoutId = R.layout.cell_overflow_scroll_item;
        } else if (viewType == 7) {
            layoutId = R.layout.cell_overflow_more_card;
        } else if (viewType == 8) {
            layoutId = R.layout.cell_section_promo;
        }

        // An unmatched type leaves layoutId at 0. It is logged with the type value before
        // inflation.
        if (layoutId == 0) {
            Analytics.logError("layout_id", "SectionAdapter", "viewType=" + viewType);
        }

        View view = LayoutInflater.from(group.getContext()).inflate(layoutId, group, false);
        // Each SectionViewHolder carries every sub-holder, but the inflated layout holds only some
        // of the views, so each listener is attached only where its view exists. Listeners are set
        // once per holder rather than on each bind.
        final SectionViewHolder holder = new SectionViewHolder(view);
        if (holder.buttonHolder.tapView != null) {
            holder.buttonHolder.tapView.setOnClickListener(this);
        }
        if (holder.headerHolder.tapView != null) {
            holder.headerHolder.tapView.setOnClickListener(this);
        }
        if (holder.cardHolder.tapView != null) {
            holder.cardHolder.tapView.setOnClickListener(this);
        }
        // CARD_AUDIO is the ringtone card, whose media view starts playback
        if (holder.cardHolder.media != null && viewType == FileCardItem.CARD_AUDIO) {
            holder.cardHolder.media.setOnClickListener(this);
        }
        if (holder.overflowMoreHolder.tapView != null) {
            holder.overflowMoreHolder.tapView.setOnClickListener(this);
        }
        if (holder.errorHolder.retryBtn != null) {
            holder.errorHolder.retryBtn.setOnClickListener(this);
        }
        if (holder.promoHolder.promo != null) {
            holder.promoHolder.promo.setOnClickListener(this);
        }
        return holder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SectionViewHolder h = (SectionViewHolder) holder;
        Object item = getItem(position);
        // A missing item also skips the paging check below.
        if (item == null) {
            return;
        }
        int viewType = getItemViewType(position);
        if (viewType == 5) {
            ErrorItem it = (ErrorItem) item;
            it.bindViewHolder(h.errorHolder);
        } else if (viewType == 2) {
            HeaderItem it = (HeaderItem) item;
            it.bindViewHolder(h.headerHolder, position);
        } else if (FileCardItem.isMatchingViewType(viewType)) {
            FileCardItem it = (FileCardItem) item;
            FileCardItem$ViewHolder vh = h.cardHolder;
            it.bindViewHolder(vh, position, viewType);
            // Only the ringtone card gets a RingtonesItem tag.
            if (viewType == FileCardItem.CARD_AUDIO) {
                // A recycled view that was playing stops before it is rebound
                RingtonesItem ringtonesItem = (RingtonesItem) vh.media.getTag();
                if (ringtonesItem != null && ringtonesItem.isActive()) {
                    AudioPlayer.reset();
                }
                // The new tag ties this position and its views to the media view, and onClick
                // reads it back to find the FileCardItem.
                vh.media.setTag(new RingtonesItem(vh.media, vh.progress, vh.duration, vh.folderView, position));
            }
        } else if (ButtonItem.isMatchingViewType(viewType)) {
            ButtonItem it = (ButtonItem) item;
            it.bindViewHolder(h.buttonHolder, position);
        } else if (viewType == 6) {
            OverflowScrollItem it = (OverflowScrollItem) item;
            it.bindViewHolder(h.overflowScrollHolder, this);
        } else if (viewType == 7) {
            OverflowMoreCard it = (OverflowMoreCard) item;
            it.bindViewHolder(h.overflowMoreHolder, position);
        }
        // Request the next page when nearing the end of the list
        if (position >= items.size() - 5 && !loading && !hasError) {
            if (browsingLimitCallback != null) {
                // LoadMoreCallback calls onLoadMore only if the limit check allows it. hasMore is
                // not consulted on this path.
                browsingLimitCallback.check(new LoadMoreCallback(this));
                browsingLimitCallback = null;
            } else if (hasMore && listener != null) {
                listener.onLoadMore();
            }
        }
    }

    @Override
    public final int getItemViewType(int position) {
        // Unlike getItem, this indexes items directly with no range guard.
        Object item = items.get(position);
        if (item instanceof LoadingItem) {
            return 1;
        } else if (item instanceof ButtonItem) {
            ButtonItem it = (ButtonItem) item;
            return it.getType();
        } else if (item instanceof SectionSpacer) {
            return 3;
        } else if (item instanceof HeaderItem) {
            return 2;
        } else if (item instanceof FileCardItem) {
            FileCardItem it = (FileCardItem) item;
            return it.getSectionCardType();
        } else if (item instanceof ErrorItem) {
            return 5;
        } else if (item instanceof Spacer) {
            return 4;
        } else if (item instanceof OverflowScrollItem) {
            return 6;
        } else if (item instanceof OverflowMoreCard) {
            return 7;
        } else if (item instanceof SectionPromo) {
            return 8;
        } else {
            // The RecyclerView default is 0, which onCreateViewHolder matches to no layout.
            return super.getItemViewType(position);
        }
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public void onClick(View v) {
        // Without a listener, every tap is ignored, including starting playback, so activeRingtone
        // is left unchanged.
        if (listener == null) {
            return;
        }
        if (v.getId() == R.id.media) {
            RingtonesItem ringtonesItem = (RingtonesItem) v.getTag();
            if (ringtonesItem != null) {
                // Tapping a different row's ringtone resets the player first. Tapping the same row
                // again keeps it running and calls onPlayFile again.
                if (activeRingtone != null
                        && activeRingtone.isActive()
                        && activeRingtone.getPosition() != ringtonesItem.getPosition()) {
                    AudioPlayer.reset();
                }
                activeRingtone = ringtonesItem;
                activeRingtone.setActive(true);
                int position = ringtonesItem.getPosition();
                // The position saved at bind time must still point to this file card in items.
                FileCardItem item = (FileCardItem) items.get(position);
                listener.onPlayFile(item.getFile());
            }
        } else if (v.getId() == R.id.retry) {
            listener.onRetry();
        } else if (v.getId() == R.id.promo) {
            Utils.openHomepage();
        } else if (v.getId() == R.id.tap) {
            // Tap views must carry their item's position as an Integer tag.
            int position = (Integer) v.getTag();
            Object item = items.get(position);
            if (item instanceof FileCardItem) {
                FileCardItem fileCard = (FileCardItem) item;
                listener.onFileSelected(fileCard.getFile());
            } else if (item instanceof HeaderItem) {
                HeaderItem header = (HeaderItem) item;
                int type = header.getType();
                if (type == HeaderItem.TYPE_COLLECTION) {
                    listener.onCollectionSelected(header.getCollection());
                } else if (type == HeaderItem.TYPE_FOLDER) {
                    GalleryFolder folder = header.getFolder();
                    // A folder id of 0 opens the whole family with the folder's own sorting
                    // instead of a single folder.
                    if (folder.id == 0) {
                        listener.onFamilySelected(folder.family, folder.sorting);
                    } else {
                        listener.onFolderSelected(folder);
                    }
                }
            } else if (item instanceof ButtonItem) {
                ButtonItem button = (ButtonItem) item;
                Folder btnFolder = button.getFolder();
                if (btnFolder != null) {
                    GalleryFolder folder = new GalleryFolder();
                    // The string id is parsed to the int the GalleryFolder needs. A non-numeric id
                    // throws NumberFormatException.
                    folder.id = Integer.parseInt(btnFolder.id);
                    folder.name = btnFolder.name;
                    folder.links = btnFolder.links;
                    folder.family = button.getFamilyId();
                    listener.onFolderSelected(folder);
                } else {
                    // A button without a folder opens its family with the button's sort type.
                    listener.onFamilySelected(button.getFamilyId(), button.getSortType());
                }
            } else if (item instanceof OverflowMoreCard) {
                OverflowMoreCard card = (OverflowMoreCard) item;
                // A folder takes precedence over a collection. A card with neither does nothing.
                GalleryFolder btnFolder = card.getFolder();
                if (btnFolder != null) {
                    listener.onFolderSelected(btnFolder);
                } else {
                    GalleryCollection collection = card.getCollection();
                    if (collection != null) {
                        listener.onCollectionSelected(collection);
                    }
                }
            }
        }
    }

    @Override
    public final void onCollectionClicked(GalleryCollection collection) {
        if (listener != null) {
            listener.onCollectionSelected(collection);
        }
    }

    @Override
    public final void onFileClicked(File file) {
        if (listener != null) {
            listener.onFileSelected(file);
        }
    }

    @Override
    public final void onFolderClicked(GalleryFolder folder) {
        if (listener != null) {
            if (folder.id == 0) {
                // Unlike the header path, a family opened from the overflow row always uses
                // sorting 1.
                listener.onFamilySelected(folder.family, 1);
            } else {
                listener.onFolderSelected(folder);
            }
        }
    }

    @Override
    public final void onButtonClicked(String familyId, Category category) {
        if (listener != null) {
            listener.onCategorySelected(familyId, category);
        }
    }

    /**
     * Topic taps from the overflow row produce no listener call.
     */
    @Override
    public final void onTopicClicked(GalleryTopic topic) {
    }

    /**
     * Returns null until a ringtone has been tapped.
     */
    @Override
    public final RingtonesItem getCurrentItem() {
        return activeRingtone;
    }

    /**
     * Wraps a full refresh, run on the UI thread, where RecyclerView expects adapter
     * notifications.
     */
    public static class NotifyRunnable implements Runnable {
        final SectionAdapter adapter;

        public NotifyRunnable(SectionAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void run() {
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Passed to browsingLimitCallback.check. Its result decides whether the next page is
     * requested, and the debug flag is not read.
     */
    private static class LoadMoreCallback implements Premium$Callback {
        final SectionAdapter adapter;

        LoadMoreCallback(SectionAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public final void onResult(boolean debug, boolean allow) {
            if (allow && this.adapter.listener != null) {
                this.adapter.listener.onLoadMore();
            }
        }
    }
}
