/*
 * Caches the card and tap-target views of a more card; findViewById returns null for an id the
 * layout lacks.
 */
package mobile9.adapter.model;

import android.support.v7.widget.CardView;
import android.view.View;

import com.mobile9.cronus.R;

public class OverflowMoreCard$ViewHolder {
	
	public CardView card;
	public View tapView;
	
	public OverflowMoreCard$ViewHolder(View view) {
		card = (CardView) view.findViewById(R.id.card);
		tapView = view.findViewById(R.id.tap);
	}
}
