package mobile9.adapter.model;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.mobile9.cronus.R;

import mobile9.core.App;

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

        // Only position 0 has its margins zeroed. Other positions keep whatever margins their
        // params already hold.
        if (position == 0) {
            // The first item gets no margin
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) viewHolder.container.getLayoutParams();
            lp.setMargins(0, 0, 0, 0);
            viewHolder.container.setLayoutParams(lp);
        }
    }

    public String getUrl() {
        return mUrl;
    }
}
