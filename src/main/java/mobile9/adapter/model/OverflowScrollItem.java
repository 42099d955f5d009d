/*
 * Models a row showing a horizontally scrolling list of cards for a gallery folder, collection,
 * topic or plain file array. Each constructor records its source and a family id, and the family
 * id later picks the list height through FileCardItem. The first bind creates an
 * OverflowScrollAdapter and keeps it, so rebinding the row to another view reuses the same
 * adapter.
 */
package mobile9.adapter.model;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

import com.mobile9.cronus.R;

import mobile9.adapter.OverflowScrollAdapter;
import mobile9.adapter.OverflowScrollAdapter$Listener;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.GalleryFolder;
import mobile9.backend.model.GalleryTopic;

public class OverflowScrollItem {
	
	public static final int LAYOUT_ID = R.layout.cell_overflow_scroll_item;
	
	private OverflowScrollAdapter mAdapter;
	private Context mContext;
	private String mFamilyId;
	private GalleryFolder mFolder;
	private GalleryCollection mCollection;
	private GalleryTopic mTopic;
	private File[] mFiles;
	
	public OverflowScrollItem(Context context, GalleryFolder folder) {
		// The folder must be non-null, because its family is read before anything else.
		this(context, folder.family);
		mFolder = folder;
	}
	
	public OverflowScrollItem(Context context, GalleryCollection collection) {
		this(context, collection.family);
		mCollection = collection;
	}
	
	public OverflowScrollItem(Context context, GalleryTopic topic) {
		this(context, topic.family);
		mTopic = topic;
	}
	
	public OverflowScrollItem(Context context, File[] files) {
		// The family defaults to "". The first file decides it, and torvito files map to
		// "torvito". An empty array keeps "" for the height lookup.
		this(context, "");
		if (files.length > 0) {
			File file = files[0];
			mFamilyId = file.isTorvito() ? "torvito" : file.family;
		}
		mFiles = files;
	} 
	
	private OverflowScrollItem(Context context, String familyId) {
		mContext = context;
		mFamilyId = familyId;
	}
	
	public void bindViewHolder(OverflowScrollItem$ViewHolder vh, OverflowScrollAdapter$Listener listener) {
		// Only the first bind builds the adapter, so a different listener passed on a later bind
		// is not used.
		if (mAdapter == null) {
			if (mCollection != null) {
				mAdapter = new OverflowScrollAdapter(listener, mCollection);
			} else if (mFolder != null) {
				mAdapter = new OverflowScrollAdapter(listener, mFolder);
			} else if (mTopic != null) {
				mAdapter = new OverflowScrollAdapter(listener, mTopic);
			} else if (mFiles != null) {
				mAdapter = new OverflowScrollAdapter(listener, mFiles);
			}
		}
		
		// With no source to build an adapter from, the list is left untouched.
		if (vh.list != null && mAdapter != null) {
			vh.list.setAdapter(mAdapter);
			vh.list.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
			// The height follows the family id. For example, an empty file array looks up the
			// height for the empty id "".
			vh.list.getLayoutParams().height = FileCardItem.getOverflowCardHeight(mFamilyId);
			vh.list.setHasFixedSize(true);
			vh.list.setNestedScrollingEnabled(false);
		}
	}
}
