/*
 * Models a placeholder row that shows one message, set into the bound view's label only if that
 * label exists.
 */
package mobile9.adapter.model;

import com.mobile9.cronus.R;

public class TopicBlank {
	
	public static final int LAYOUT_ID = R.layout.cell_topic_blank;
	
	private String mMessage;
	
	public TopicBlank(String message) {
		mMessage = message;
	}
	
	public void bindViewHolder(TopicBlank$ViewHolder vh) {
		
		if (vh.message != null) {
			vh.message.setText(mMessage);
		}
	}
}
