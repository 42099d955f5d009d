/*
 * Fills a horizontal RecyclerView with at most five or six file cards from a collection, folder,
 * topic or plain file array; the first three sources also get one more card at the end. Each of
 * those constructors calls the file-array constructor, which builds the cards, and then appends
 * the more card. View types are 1 for the more card, 2 for buttons and the value FileCardItem
 * reports for a card, and creating, binding and click handling all branch on them. Every tap view
 * uses this adapter as its click listener, and onClick reads the view's Integer tag as an index
 * into items.
 */
package mobile9.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mobile9.cronus.R;

import java.util.ArrayList;
import java.util.List;

import mobile9.adapter.holder.SectionHorizontalScrollViewHolder;
import mobile9.adapter.model.ButtonItem;
import mobile9.adapter.model.FileCardItem;
import mobile9.adapter.model.OverflowMoreCard;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.GalleryFolder;
import mobile9.backend.model.GalleryTopic;

/**
 * Overflow horizontal scrollview for:
 * <ul>
 * <li>Collection overflow</li>
 * <li>Folder overflow</li>
 * <li>Topic</li>
 * </ul>
 */
public class OverflowScrollAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private OverflowScrollAdapter$Listener listener;

    private List<Object> items = new ArrayList<>();

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutRes;
        if(viewType == 1) {
            layoutRes = R.layout.cell_overflow_more_card;
        } else if(FileCardItem.isMatchingViewType(viewType)) {
            layoutRes = FileCardItem.getOverflowLayout(viewType);
        } else if(viewType == 2) {
            layoutRes = R.layout.cell_button;
        } else {
            layoutRes = 0;
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        SectionHorizontalScrollViewHolder vh = new SectionHorizontalScrollViewHolder(v);
        // Views the inflated layout lacks are null, so only the tap views that are present get
        // this adapter as listener.
        if(vh.cardHolder.tapView != null) vh.cardHolder.tapView.setOnClickListener(this);
        if(vh.overflowMoreHolder.tapView != null) vh.overflowMoreHolder.tapView.setOnClickListener(this);
        if(vh.buttonHolder.tapView != null) vh.buttonHolder.tapView.setOnClickListener(this);
        return vh;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SectionHorizontalScrollViewHolder vh = (SectionHorizontalScrollViewHolder) holder;
        Object object = getItem(position);
        // getItem returns null only for a position at or past the end of the list.
        if(object == null) return;
        int viewType = getItemViewType(position);
        if(viewType == 1) { // last item
            OverflowMoreCard section = (OverflowMoreCard) object;
            section.bindViewHolder(vh.overflowMoreHolder, position);
        } else if(FileCardItem.isMatchingViewType(viewType)) {
            FileCardItem cardItem = (FileCardItem) object;
            cardItem.bindViewHolder(vh.cardHolder, position, viewType);
        } else if(viewType == 2) {
            ButtonItem buttonItem = (ButtonItem) object;
            buttonItem.bindViewHolder(vh.buttonHolder, position);
        }
    }

    /**
     * Used only through this(listener) in the file-array constructor.
     */
    private OverflowScrollAdapter(OverflowScrollAdapter$Listener listener) {
        this.listener = listener;
    }

    public OverflowScrollAdapter(OverflowScrollAdapter$Listener listener, GalleryCollection galleryCollection) {
        // The file cards are built first, so the more card always comes last; e.g. a collection
        // with ten plain files gives five cards plus the more card, six items.
        this(listener, galleryCollection.files);
        OverflowMoreCard more = new OverflowMoreCard(galleryCollection);
        items.add(more);
    }

    public OverflowScrollAdapter(OverflowScrollAdapter$Listener listener, GalleryFolder galleryFolder) {
        this(listener, galleryFolder.files);
        OverflowMoreCard more = new OverflowMoreCard(galleryFolder);
        items.add(more);
    }

    public OverflowScrollAdapter(OverflowScrollAdapter$Listener listener, GalleryTopic galleryTopic) {
        this(listener, galleryTopic.files);
        OverflowMoreCard more = new OverflowMoreCard(galleryTopic);
        items.add(more);
    }

    /**
     * Adds at most five file cards, or six when the first file is Torvito; e.g. ten files give
     * five cards. An empty array adds none.
     */
    public OverflowScrollAdapter(OverflowScrollAdapter$Listener listener, File[] files) {
        this(listener);
        int maxItems = 5;
        /*
         * Torvito files allow one more card
         */
        if(files.length > 0) {
            File file = files[0];
            // Only the first file is checked, so a Torvito file later in the array does not raise
            // the limit.
            if(file.isTorvito()) maxItems = 6;
        }
        // add File cards
        for(File file : files) {
            FileCardItem cardItem = new FileCardItem(file);
            items.add(cardItem);
            // Checked after each add while items holds only cards; the more card added later can
            // bring the total to seven.
            if(items.size() >= maxItems) break;
        }
    }

    /**
     * Returns null instead of throwing when position is at or past the end, which covers every
     * position when the list is empty.
     */
    private Object getItem(int position) {
        int count = items.size();
        if(count > 0) {
            if(position < count) {
                return items.get(position);
            }
        }
        return null;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final int getItemViewType(int position) {
        // A null item or an object of any other class falls through to the default type.
        Object item = getItem(position);
        if(item != null) {
            if(item instanceof OverflowMoreCard) {
                return 1;
            } else if(item instanceof FileCardItem) {
                FileCardItem cardItem = (FileCardItem) item;
                return cardItem.getSectionCardType();
            } else if(item instanceof ButtonItem) {
                return 2;
            }
        }
        return super.getItemViewType(position);
    }

    @Override
    public void onClick(View v) {
        if(listener != null) {
            if(v.getId() == R.id.tap) {
                // Only views with id tap are handled, and their Integer tag is read as a position
                // in items.
                Integer idx = (Integer) v.getTag();
                Object item = getItem(idx);
                if(item != null) {
                    if(item instanceof FileCardItem) {
                        FileCardItem cardItem = (FileCardItem) item;
                        listener.onFileClicked(cardItem.getFile());
                    } else if(item instanceof OverflowMoreCard) {
                        OverflowMoreCard cardItem = (OverflowMoreCard) item;
                        GalleryCollection collection = cardItem.getCollection();
                        if(collection != null) {
                            listener.onCollectionClicked(collection);
                        } else {
                            GalleryFolder folder = cardItem.getFolder();
                            if(folder != null) {
                                listener.onFolderClicked(folder);
                            } else {
                                GalleryTopic topic = cardItem.getTopic();
                                if(topic != null) {
                                    listener.onTopicClicked(topic);
                                }
                            }
                        }
                    } else if(item instanceof ButtonItem) {
                        ButtonItem buttonItem = (ButtonItem) item;
                        // The button's family id is passed as the listener's glType argument.
                        listener.onButtonClicked(buttonItem.getFamilyId(), buttonItem.getCategory());
                    }
                }
            }
        }
    }
}
