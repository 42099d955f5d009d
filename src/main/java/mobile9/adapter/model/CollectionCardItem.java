/*
 * Wraps one Collection for display as a collection card. getViewType turns the collection's family
 * into one of three card types, and getLayout turns such a type into the layout to inflate.
 * bindViewHolder then fills a CollectionCardItem$ViewHolder built from that layout with the name,
 * the file count and up to four thumbnails, and it stores the position as the tag on the tap view.
 */
package mobile9.adapter.model;

import com.mobile9.cronus.R;

import mobile9.backend.model.Collection;
import mobile9.core.App;
import mobile9.util.ResourcesUtil;

public class CollectionCardItem {

    /**
     * These are the view type ids of the three card layouts, and isMatchingViewType accepts
     * exactly these.
     */
    public static final int CARD = 201;
    public static final int CARD_APP = 202;
    public static final int CARD_AUDIO = 203;

    private Collection mCollection;

    public CollectionCardItem(Collection collection) {
        this.mCollection = collection;
    }

    /**
     * This is true only for CARD, CARD_APP and CARD_AUDIO, because getLayout returns 0 for every
     * other type; e.g. 0, the type of a collection with no family, does not match.
     */
    public static boolean isMatchingViewType(int viewType) {
        return getLayout(viewType) != 0;
    }

    public static int getLayout(int viewType) {
        switch (viewType) {
            case CARD:
                return R.layout.collection_card;
            case CARD_APP:
                return R.layout.collection_card_app;
            case CARD_AUDIO:
                return R.layout.collection_card_audio;
            default:
                return 0;
        }
    }

    // Maps the collection family to a card view type; 0 when the family is missing
    public int getViewType() {
        int viewType = 0;
        // An empty family counts as missing too and keeps the type at 0.
        if (mCollection.family != null && !mCollection.family.isEmpty()) {
            String family = mCollection.family;
            // The first switch gives the four known families codes 0 to 3 and every other family
            // -1; the second switch folds those codes into card types.
            switch (family) {
                case "apps":
                    viewType = 0;
                    break;
                case "games":
                    viewType = 1;
                    break;
                case "ringtones":
                    viewType = 2;
                    break;
                case "notifications":
                    viewType = 3;
                    break;
                default:
                    viewType = -1;
            }
            // apps and games give CARD_APP, ringtones and notifications give CARD_AUDIO, and any
            // other non-empty family gives CARD.
            switch (viewType) {
                case 0:
                case 1:
                    viewType = CARD_APP;
                    break;
                case 2:
                case 3:
                    viewType = CARD_AUDIO;
                    break;
                default:
                    viewType = CARD;
                    break;
            }
        }
        return viewType;
    }

    public Collection getCollection() {
        return mCollection;
    }

    public void bindViewHolder(CollectionCardItem$ViewHolder holder, int position) {
        if (holder.name != null) {
            holder.name.setText(mCollection.name);
        }
        if (holder.total != null) {
            // Fills the num_files format string with the collection's total.
            holder.total.setText(String.format(ResourcesUtil.getString(R.string.num_files), mCollection.total));
        }

        String family = mCollection.family;
        // Ringtone and notification collections get no thumbnails. Other families load up to three
        // thumbnails in array order, each one only when its URL is non-empty and the holder has
        // that view.
        if (mCollection.thumbs != null && !family.equals("ringtones") && !family.equals("notifications")) {
            if (mCollection.thumbs.length > 0 && holder.thumb1 != null) {
                String url = mCollection.thumbs[0];
                if (!url.isEmpty()) {
                    App.getImageLoader().load(url).into(holder.thumb1, null);
                }
            }
            if (mCollection.thumbs.length > 1 && holder.thumb2 != null) {
                String url = mCollection.thumbs[1];
                if (!url.isEmpty()) {
                    App.getImageLoader().load(url).into(holder.thumb2, null);
                }
            }
            if (mCollection.thumbs.length > 2 && holder.thumb3 != null) {
                String url = mCollection.thumbs[2];
                if (!url.isEmpty()) {
                    App.getImageLoader().load(url).into(holder.thumb3, null);
                }
            }
            // A fourth thumbnail is loaded only for apps and games, the families that map to
            // CARD_APP.
            if ((family.equals("apps") || family.equals("games")) && mCollection.thumbs.length > 3 && holder.thumb4 != null) {
                String url = mCollection.thumbs[3];
                if (!url.isEmpty()) {
                    App.getImageLoader().load(url).into(holder.thumb4, null);
                }
            }
        }
        if (holder.tapView != null) {
            // The tag is set on every bind because holders are reused, so it must be refreshed to
            // the current position.
            holder.tapView.setTag(position);
        }
    }
}
