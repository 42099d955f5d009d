/*
 * Feeds a RecyclerView gallery from a list of row objects: file cards plus loading, see-newest,
 * error, spacer, button and blank rows. getItemViewType turns each object into a view type,
 * onCreateViewHolder turns that type into a layout and routes its clickable views to onClick, and
 * onBindViewHolder lets card, error and button items bind themselves. Binding a row near the end
 * asks the listener for the next page, passing once through the premium browsing check when one is
 * set. onClick dispatches by view id to the listener, and ringtone cards remember the last tapped
 * item so AudioPlayer resets when a different card is tapped or a playing view is recycled.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mobile9.adapter.holder.GalleryViewHolder;
import mobile9.adapter.model.BlankItem;
import mobile9.adapter.model.ButtonItem;
import mobile9.adapter.model.ErrorItem;
import mobile9.adapter.model.FileCardItem;
import mobile9.adapter.model.FileCardItem$ViewHolder;
import mobile9.adapter.model.GallerySeeNewest;
import mobile9.adapter.model.LoadingItem;
import mobile9.adapter.model.RingtonesItem;
import mobile9.adapter.model.Spacer;
import mobile9.backend.model.Category;
import mobile9.common.AudioPlayer;
import mobile9.common.Premium$BrowsingLimitCallback;
import mobile9.common.Premium$Callback;

public class GalleryAdapter extends RecyclerView.Adapter implements View.OnClickListener, AudioPlayer.Listener {
    /**
     * Rows in display order. The int tags on tap views and the positions stored in RingtonesItem
     * are indices into this list, so it must not shift between binding and a click.
     */
    public List<Object> items = new ArrayList<>();
    /**
     * Handed to onCategoriesSelected when a ButtonItem without a category is tapped.
     */
    public List<Category> moreCategories = new ArrayList<>();
    public Set<String> fileIds = new HashSet<>();
    public FragmentActivity context;
    public GalleryAdapter$Listener listener;
    /**
     * One-shot gate: onBindViewHolder runs it the first time the list end comes near and then
     * clears it, so later loads depend on hasMore alone.
     */
    public Premium$BrowsingLimitCallback premiumLimit;
    public int sortType;
    public boolean isTopic;
    public boolean isCollection;
    public String familyId;
    public boolean showCategories;
    /**
     * While set, nearing the end of the list requests no further page.
     */
    public boolean loading;
    public boolean hasMore;
    public boolean refreshing;
    /**
     * Like loading, this stops automatic page requests near the end of the list.
     */
    public boolean loadFailed;
    public boolean seeNewestShown;
    public int fileCount;
    /**
     * Counted by isIdle; the adapter only reads it.
     */
    public int pendingLoads = 0;
    /**
     * Last ringtone row tapped; getCurrentItem returns it, and the next media tap compares against
     * its position.
     */
    private RingtonesItem currentRingtone;

    /**
     * Arguments must be non-null and are read only once. A missing "sort_type" gives -1, and a
     * missing "filter_type" shows the categories.
     */
    public GalleryAdapter(FragmentActivity context, GalleryAdapter$Listener listener, Bundle arguments) {
        this.context = context;
        this.listener = listener;
        isTopic = arguments.containsKey("topic_info");
        isCollection = arguments.containsKey("collection_info");
        sortType = arguments.getInt("sort_type", -1);
        familyId = arguments.getString("family_id");
        showCategories = arguments.getString("filter_type") == null;
    }

    /**
     * All three conditions must hold: no outstanding loads, no further pages and no refresh in
     * progress.
     */
    public final boolean isIdle() {
        return pendingLoads == 0 && !hasMore && !refreshing;
    }

    /**
     * True while no page has returned a file.
     */
    public final boolean hasNoFiles() {
        return fileCount == 0;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final int getItemViewType(int position) {
        // Positions past the end fall through to RecyclerView's default type, 0.
        if (items != null && items.size() > position) {
            Object object = items.get(position);

            if (object instanceof FileCardItem) {
                // Topic galleries use the adapter's familyId when it is set. Otherwise each card's
                // own family decides, so one topic list can mix card types.
                if (isTopic) {
                    String family = familyId;

                    if (family == null) {
                        family = ((FileCardItem) object).getFamilyId();
                    }

                    return FileCardItem.getGalleryCardType(family);
                } else {
                    return ((FileCardItem) object).getGalleryCardType();
                }
            } else if (object instanceof LoadingItem) {
                // The numbers 1 to 6 for non-card rows must match the branches in
                // onCreateViewHolder, where types 1 to 4 are tested before FileCardItem's card
                // types.
                return 1;
            } else if (object instanceof GallerySeeNewest) {
                return 2;
            } else if (object instanceof ErrorItem) {
                return 3;
            } else if (object instanceof Spacer) {
                return 4;
            } else if (object instanceof ButtonItem) {
                return 5;
            } else if (object instanceof BlankItem) {
                return 6;
            }
        }

        return super.getItemViewType(position);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = 0;

        if (viewType == 1) {
            layout = R.layout.cell_gallery_loading;
        } else if (viewType == 2) {
            layout = R.layout.cell_gallery_see_newest;
        } else if (viewType == 3) {
            layout = R.layout.cell_error;
        } else if (viewType == 4) {
            layout = R.layout.item_spacer;
        } else if (FileCardItem.isMatchingViewType(viewType)) {
            layout = FileCardItem.getLayout(viewType);
        } else if (viewType == 5) {
            layout = R.layout.cell_button;
        } else if (viewType == 6) {
            layout = R.layout.cell_blank;
        }

        // One holder type carries a sub-holder for every row kind; only views present in the
        // inflated layout are non-null, so the null checks below decide which listeners are
        // attached.
        final GalleryViewHolder ret =
                new GalleryViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));

        if (ret.cardHolder.tapView != null) {
            ret.cardHolder.tapView.setOnClickListener(this);
        }

        // Only ringtone cards (CARD_AUDIO) have a playable media view
        if (ret.cardHolder.media != null && viewType == FileCardItem.CARD_AUDIO) {
            ret.cardHolder.media.setOnClickListener(this);
        }

        if (ret.seeNewestHolder.newestBtn != null) {
            ret.seeNewestHolder.newestBtn.setOnClickListener(this);
        }

        if (ret.errorHolder.retryBtn != null) {
            ret.errorHolder.retryBtn.setOnClickListener(this);
        }

        if (ret.buttonHolder.tapView != null) {
            ret.buttonHolder.tapView.setOnClickListener(this);
        }

        return ret;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        final GalleryViewHolder holder = (GalleryViewHolder) vh;

        if (items != null && items.size() > position) {
            Object object = items.get(position);
            // Types 1, 2, 4 and 6 fall through every branch below and get no item binding.
            int type = getItemViewType(position);

            if (type == 3) {
                ((ErrorItem) object).bindViewHolder(holder.errorHolder);
            } else if (FileCardItem.isMatchingViewType(type)) {
                FileCardItem$ViewHolder viewHolder = holder.cardHolder;
                ((FileCardItem) object).bindViewHolder(viewHolder, position, type);

                if (type == FileCardItem.CARD_AUDIO && viewHolder.media != null) {
                    // The tag is the RingtonesItem from this view's previous binding, or null the
                    // first time the view is bound.
                    final RingtonesItem tag = (RingtonesItem) viewHolder.media.getTag();

                    // The recycled view was playing; stop before rebinding it
                    if (tag != null && tag.isActive()) {
                        AudioPlayer.reset();
                    }

                    // A fresh RingtonesItem per binding records this position, which onClick later
                    // uses to find the file in items.
                    viewHolder.media.setTag(new RingtonesItem(viewHolder.media, viewHolder.progress,
                            viewHolder.duration, viewHolder.folderView, position));
                }
            } else if (type == 5) {
                ((ButtonItem) object).bindViewHolder(holder.buttonHolder, position);
            }

            // Ask for more items when nearing the end of the list
            if ((position >= items.size() - 5) && !loading && !loadFailed) {
                // Example: with 20 items, binding any position from 15 to 19 qualifies. A pending
                // premium check comes first and is cleared at once, so it runs once; its callback
                // then loads only when ok is true.
                if (premiumLimit != null) {
                    premiumLimit.check(new LoadMoreCallback(this));

                    premiumLimit = null;
                } else if (hasMore) {
                    if (listener != null) {
                        listener.onLoadMore();
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Without a listener every click is ignored, and currentRingtone is not updated.
        if (listener != null) {
            int id = v.getId();

            // Media views carry a RingtonesItem tag, while tap views carry an int position.
            if (id == R.id.media) {
                final RingtonesItem tag = (RingtonesItem) v.getTag();

                if (tag != null) {
                    if (currentRingtone != null) {
                        // Playback is reset only when another position was active; tapping the
                        // same card again keeps it playing.
                        if (currentRingtone.isActive() &&
                                currentRingtone.getPosition() != tag.getPosition()) {
                            AudioPlayer.reset();
                        }
                    }

                    currentRingtone = tag;
                    currentRingtone.setActive(true);
                    int position = tag.getPosition();
                    // The position must still point at a FileCardItem in items, or the cast fails.
                    listener.onPlayFile(((FileCardItem) items.get(position)).getFile());
                }
            } else {
                switch (id) {
                    case R.id.tap:
                        // The tag is read as an int index into items; a null tag would fail here.
                        final int tag = (int) v.getTag();
                        final Object object = items.get(tag);

                        if (object instanceof FileCardItem) {
                            listener.onFileSelected(((FileCardItem) object).getFile());
                        } else if (object instanceof ButtonItem) {
                            // A button with a category opens that category; one without opens the
                            // whole moreCategories list.
                            Category category = ((ButtonItem) object).getCategory();

                            if (category != null) {
                                listener.onCategorySelected(category);
                            } else {
                                listener.onCategoriesSelected(moreCategories);
                            }
                        }

                        break;

                    case R.id.newest:
                        listener.onSeeNewest();

                        break;

                    case R.id.retry:
                        listener.onRetry();

                        break;
                }
            }
        }
    }

    @Override
    public final RingtonesItem getCurrentItem() {
        return currentRingtone;
    }

    /**
     * Runnable that first notifies the adapter of the change. It then reports the title only when both
     * the title and the listener are non-null.
     */
    public static class RefreshRunnable implements Runnable {
        final GalleryAdapter adapter;
        final String title;

        public RefreshRunnable(GalleryAdapter adapter, String title) {
            this.adapter = adapter;
            this.title = title;
        }

        @Override
        public void run() {
            this.adapter.notifyDataSetChanged();
            if(this.title != null && this.adapter.listener != null) {
                this.adapter.listener.onTitleLoaded(this.title);
            }

        }
    }

    /**
     * Handed to premiumLimit.check from onBindViewHolder. It requests the next page when ok is
     * true, whatever authorized is, and only if a listener is set.
     */
    private static class LoadMoreCallback implements Premium$Callback {
        final GalleryAdapter adapter;

        LoadMoreCallback(GalleryAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public final void onResult(boolean authorized, boolean ok) {
            if(ok && this.adapter.listener != null) {
                this.adapter.listener.onLoadMore();
            }

        }
    }
}
