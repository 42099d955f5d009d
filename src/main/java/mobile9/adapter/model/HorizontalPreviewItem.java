package mobile9.adapter.model;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.mobile9.cronus.R;

import mobile9.core.App;
import mobile9.util.Utils;

/**
 * One image in the horizontal preview list.
 */
public class HorizontalPreviewItem {

    public static final int LAYOUT_ID = R.layout.item_horizontal_preview;

    private Context mContext;
    private String mUrl;

    public HorizontalPreviewItem(Context context, String url) {
        mContext = context;
        mUrl = url;
    }

    public void bindViewHolder(HorizontalPreviewItem$ViewHolder viewHolder, int position) {
        // The tag holds the item's position as an Integer.
        viewHolder.image.setTag(position);

        App.getImageLoader()
                .load(getUrl())
                .resize(0, mContext.getResources().getDimensionPixelSize(R.dimen.file_preview_height))
                .into(viewHolder.image, null);

        // The first item gets no margin; the others get the layout's 4dp left margin back, also on
        // a view that was bound at position 0 before.
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) viewHolder.container.getLayoutParams();
        lp.setMargins(position == 0 ? 0 : Utils.dpToPx(4), 0, 0, 0);
        viewHolder.container.setLayoutParams(lp);
    }

    public String getUrl() {
        return mUrl;
    }
}
