/*
 * Models one sticker cell backed by a local file path, laid out three cells to a row.
 */
package mobile9.adapter.model;

import com.mobile9.cronus.R;

import java.io.File;

import mobile9.core.App;

public class StickerItem {
	
	public static final int LAYOUT_ID = R.layout.cell_sticker;
	public static final int ITEMS_PER_ROW = 3;
	
	private String mPath;
	
	public StickerItem(String path) {
		mPath = path;
	}
	
	/**
	 * Tags the tap view with its position and loads the image from the path through the app's
	 * shared image loader.
	 */
	public void bindViewHolder(StickerItem$ViewHolder vh, int position) {
		
		if (vh.tapView != null) {
			vh.tapView.setTag(Integer.valueOf(position));
		}
		
		if (vh.sticker != null) {
			App.getImageLoader().load(new File(mPath)).into(vh.sticker, null);
		}
	}
	
	public String getPath() {
		return mPath;
	}
}
