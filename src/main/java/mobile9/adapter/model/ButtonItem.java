package mobile9.adapter.model;

import com.mobile9.cronus.R;

import mobile9.backend.model.Category;
import mobile9.backend.model.FamilyTopic;
import mobile9.backend.model.Folder;
import mobile9.backend.model.GallerySuggestion;
import mobile9.backend.model.Topic;
import mobile9.util.ResourcesUtil;

/**
 * A labelled button cell: a family, one sort of a family, a category, a folder, a gallery
 * suggestion, a family of a topic, or a "more" button. The constructor picks the type, which is
 * also the view type (200 to 206, clear of the adapters' own view types and the card types).
 */
public class ButtonItem {

    public static final int LAYOUT_ID = R.layout.cell_button;

    public static final int TYPE_FAMILY = 200;
    public static final int TYPE_CATEGORY = 201;
    public static final int TYPE_TOPIC = 202;
    public static final int TYPE_SUGGESTION = 203;
    public static final int TYPE_SORT = 204;
    public static final int TYPE_FOLDER = 205;
    public static final int TYPE_MORE = 206;

    private int mType;
    private boolean mMore;

    // Data

    private String mFamilyId;
    /**
     * The gallery tab to open: -1 categories, 1 popular, 2 newest, 3 featured, 0 the remembered one.
     */
    private int mSortType;
    private Category mCategory;
    private Folder mFolder;
    private GallerySuggestion mSuggestion;
    private Topic mTopic;

    public ButtonItem(String familyId) {
        mFamilyId = familyId;
        mType = TYPE_FAMILY;
    }

    public ButtonItem(String familyId, int sortType) {
        this(familyId, sortType, false);
    }

    /**
     * With more set, the button reads "more" and opens the family at the given sort.
     */
    public ButtonItem(String familyId, int sortType, boolean more) {
        mFamilyId = familyId;
        mSortType = sortType;
        mMore = more;
        mType = more ? TYPE_MORE : TYPE_SORT;
    }

    public ButtonItem(int type, boolean more) {
        mType = type;
        mMore = more;
    }

    public ButtonItem(Category category, String familyId) {
        mCategory = category;
        mFamilyId = familyId;
        mType = TYPE_CATEGORY;
    }

    public ButtonItem(Folder folder, String familyId) {
        mFolder = folder;
        mFamilyId = familyId;
        mType = TYPE_FOLDER;
    }

    public ButtonItem(GallerySuggestion suggestion) {
        mSuggestion = suggestion;
        mType = TYPE_SUGGESTION;
    }

    public ButtonItem(FamilyTopic topic) {
        mTopic = topic;
        mFamilyId = topic.family;
        mType = TYPE_TOPIC;
    }

    public static boolean isMatchingViewType(int viewType) {
        return viewType >= TYPE_FAMILY && viewType <= TYPE_MORE;
    }

    /**
     * position is stored on tapView as an Integer tag.
     */
    public void bindViewHolder(ButtonItem$ViewHolder viewHolder, int position) {
        if (viewHolder.tapView != null) {
            viewHolder.tapView.setTag(position);
        }

        if (viewHolder.label != null) {
            viewHolder.label.setText(getLabel());
        }
    }

    private String getLabel() {
        if (mMore) {
            return ResourcesUtil.getString(R.string.more);
        }
        switch (mType) {
            case TYPE_CATEGORY:
                return mCategory.name;
            case TYPE_FOLDER:
                return mFolder.name;
            case TYPE_SUGGESTION:
                return mSuggestion.name;
            case TYPE_SORT:
                switch (mSortType) {
                    case 1:
                        return ResourcesUtil.getString(R.string.sort_popular);
                    case 2:
                        return ResourcesUtil.getString(R.string.sort_newest);
                    case 3:
                        return ResourcesUtil.getString(R.string.sort_featured);
                    default:
                        return ResourcesUtil.getString(R.string.categories);
                }
            default:
                // Family and topic buttons show the family's name.
                return ResourcesUtil.getStringByName("family_" + mFamilyId);
        }
    }

    public int getType() {
        return mType;
    }

    /**
     * "More" buttons take a whole row, the others two to a row.
     */
    public int getSpanSize() {
        return mMore ? FileCardItem.SPAN_1_PER_ROW : FileCardItem.SPAN_2_PER_ROW;
    }

    public String getFamilyId() {
        return mFamilyId;
    }

    public int getSortType() {
        return mSortType;
    }

    /**
     * Returns null unless this button was built from a category.
     */
    public Category getCategory() {
        return mCategory;
    }

    /**
     * Returns null unless this button was built from a folder.
     */
    public Folder getFolder() {
        return mFolder;
    }

    /**
     * Returns null unless this button was built from a gallery suggestion.
     */
    public GallerySuggestion getSuggestion() {
        return mSuggestion;
    }

    /**
     * Returns null unless this button was built from a topic.
     */
    public Topic getTopic() {
        return mTopic;
    }
}
