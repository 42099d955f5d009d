/*
 * Holds the promo image found in a section promo row view.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.ImageView;

import com.mobile9.cronus.R;

public class SectionPromo$ViewHolder {
	
	public ImageView promo;
	
	public SectionPromo$ViewHolder(View view) {
		promo = (ImageView) view.findViewById(R.id.promo);
	}
}
