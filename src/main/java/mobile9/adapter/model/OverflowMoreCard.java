/*
 * Models a "more" card built from exactly one gallery folder, collection or topic, each
 * constructor setting just one of them. On bind it sizes the card from that source's family and
 * tags the tap view with the given position, so a click handler can recover the position from the
 * view. The getters let that handler find which source the card stands for.
 */
package mobile9.adapter.model;

import android.view.ViewGroup;

import com.mobile9.cronus.R;

import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.GalleryFolder;
import mobile9.backend.model.GalleryTopic;
import mobile9.util.Utils;

public class OverflowMoreCard {
	
	public static final int LAYOUT_ID = R.layout.cell_overflow_more_card;
	
	private GalleryFolder mFolder;
	private GalleryCollection mCollection;
	private GalleryTopic mTopic;
	
	public OverflowMoreCard(GalleryFolder folder) {
		mFolder = folder;
	}
	
	public OverflowMoreCard(GalleryCollection collection) {
		mCollection = collection;
	}
	
	public OverflowMoreCard(GalleryTopic topic) {
		mTopic = topic;
	}
	
	public GalleryFolder getFolder() {
		return mFolder;
	}
	
	public GalleryCollection getCollection() {
		return mCollection;
	}
	
	public GalleryTopic getTopic() {
		return mTopic;
	}
	
	public void bindViewHolder(OverflowMoreCard$ViewHolder vh, int position) {
		
		// Without a tap view nothing is sized or tagged, even the card.
		if (vh.tapView != null) {
			String familyId = null;
			if (mFolder != null) {
				familyId = mFolder.family;
			} else if (mCollection != null) {
				familyId = mCollection.family;
			} else if (mTopic != null) {
				familyId = mTopic.family;
			}
			
			// Ringtone and notification families stretch the card to the parent's width with a 40
			// dp tap strip. Other families take the overflow card size from FileCardItem. A null
			// family leaves the layout params as they were.
			if (familyId != null) {
				switch (familyId) {
				case "ringtones":
				case "notifications":
					vh.card.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
					vh.tapView.getLayoutParams().height = Utils.dpToPx(40);
					break;
				default: {
					int w = FileCardItem.getOverflowCardWidth(familyId);
					int h = FileCardItem.getOverflowCardHeight(familyId);
					ViewGroup.LayoutParams lp = vh.tapView.getLayoutParams();
					lp.width = w;
					lp.height = h;
				}
				}
			}
			
			vh.tapView.setTag(Integer.valueOf(position));
		}
	}
}
