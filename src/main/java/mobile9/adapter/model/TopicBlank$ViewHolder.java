/*
 * Holds the message label found in an empty-topic row view.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.TextView;

import com.mobile9.cronus.R;

public class TopicBlank$ViewHolder {
	
	public TextView message;
	
	public TopicBlank$ViewHolder(View view) {
		message = (TextView) view.findViewById(R.id.message);
	}
}
