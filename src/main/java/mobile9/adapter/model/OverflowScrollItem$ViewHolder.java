/*
 * Holds the list found in an overflow scroll row view, which OverflowScrollItem sets up as a
 * horizontal list.
 */
package mobile9.adapter.model;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mobile9.cronus.R;

public class OverflowScrollItem$ViewHolder {
	
	public RecyclerView list;
	
	public OverflowScrollItem$ViewHolder(View view) {
		list = (RecyclerView) view.findViewById(R.id.list);
	}
}
