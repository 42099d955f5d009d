/*
 * Holds the tap target and sticker image of a sticker cell; either is null if the layout lacks its
 * id.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.ImageView;

import com.mobile9.cronus.R;

public class StickerItem$ViewHolder {
	
	public View tapView;
	public ImageView sticker;
	
	public StickerItem$ViewHolder(View view) {
		tapView = view.findViewById(R.id.tap);
		sticker = (ImageView) view.findViewById(R.id.sticker);
	}
}
