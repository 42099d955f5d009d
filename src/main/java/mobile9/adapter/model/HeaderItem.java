/*
 * Describes a section header built from a topic, a folder, a collection or a plain name; the
 * constructor used fixes the type. bindViewHolder writes the matching title and stores the adapter
 * position as the tap view's tag. The getters then expose the type and the source object.
 */
package mobile9.adapter.model;

import android.view.View;

import com.mobile9.cronus.R;

import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.GalleryFolder;
import mobile9.backend.model.GalleryTopic;

public class HeaderItem {

    public static final int LAYOUT_ID = R.layout.cell_header;

    /**
     * Each constructor sets exactly one data field and its matching type; the other three fields
     * stay null.
     */
    public static final int TYPE_TOPIC = 1;
    public static final int TYPE_FOLDER = 2;
    public static final int TYPE_COLLECTION = 3;
    public static final int TYPE_NAME = 4;

    private int mType;

    // Data

    private GalleryTopic mTopic;
    private GalleryFolder mFolder;
    private GalleryCollection mCollection;
    private String mName;

    public HeaderItem(GalleryTopic topic) {
        mTopic = topic;
        mType = TYPE_TOPIC;
    }

    public HeaderItem(GalleryFolder folder) {
        mFolder = folder;
        mType = TYPE_FOLDER;
    }

    public HeaderItem(GalleryCollection collection) {
        mCollection = collection;
        mType = TYPE_COLLECTION;
    }

    public HeaderItem(String name) {
        mName = name;
        mType = TYPE_NAME;
    }

    public void bindViewHolder(HeaderItem$ViewHolder viewHolder, int position) {
        // "More" is shown first on every bind and hidden again only for plain-name headers. A view
        // last bound as a name header therefore gets it back.
        if (viewHolder.more != null)
            viewHolder.more.setVisibility(View.VISIBLE);

        switch (mType) {
            case TYPE_TOPIC:
                if (viewHolder.name != null) {
                    viewHolder.name.setText(mTopic.name);
                }
                break;

            case TYPE_FOLDER:
                if (viewHolder.name != null) {
                    viewHolder.name.setText(mFolder.title);
                }
                break;

            case TYPE_COLLECTION:
                if (viewHolder.name != null) {
                    viewHolder.name.setText(mCollection.name);
                }
                break;

            // Plain names have no source object behind them, which is why only this case hides
            // "more".
            case TYPE_NAME:
                if (viewHolder.name != null) {
                    viewHolder.name.setText(mName);
                }

                if (viewHolder.more != null)
                    viewHolder.more.setVisibility(View.GONE);
                break;
        }

        if (viewHolder.tapView != null) {
            viewHolder.tapView.setTag(position);
        }
    }

    /**
     * The getters for data that does not match the type return null; for example, getFolder on a
     * topic header returns null.
     */
    public int getType() {
        return mType;
    }

    public GalleryTopic getTopic() {
        return mTopic;
    }

    public GalleryFolder getFolder() {
        return mFolder;
    }

    public GalleryCollection getCollection() {
        return mCollection;
    }
}
