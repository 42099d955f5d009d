package mobile9.adapter.model;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.mobile9.cronus.R;

import mobile9.adapter.HorizontalPreviewAdapter;
import mobile9.adapter.HorizontalPreviewAdapter$Listener;
import mobile9.backend.model.GalleryFile;

/**
 * Row that shows all of the file's previews as a horizontal list.
 */
public class FilePreviewMulti {

    public static final int LAYOUT_ID = R.layout.cell_file_preview_multi;

    private Context mContext;
    private GalleryFile mFile;

    private HorizontalPreviewAdapter mAdapter;

    public FilePreviewMulti(Context context, GalleryFile file) {
        mContext = context;
        mFile = file;
    }

    /**
     * The adapter is built on the first bind only, and the listener passed later is ignored. Each
     * holder's list that does not show it yet is given it.
     */
    public void bindViewHolder(FilePreviewMulti$ViewHolder viewHolder, HorizontalPreviewAdapter$Listener listener) {
        if (mAdapter == null) {
            mAdapter = new HorizontalPreviewAdapter(mContext, mFile.previews, listener);
        }

        if (viewHolder.previewList != null && viewHolder.previewList.getAdapter() != mAdapter) {
            viewHolder.previewList.setAdapter(mAdapter);
            // Items are laid out side by side, scrolling horizontally.
            viewHolder.previewList.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
            viewHolder.previewList.setVisibility(View.VISIBLE);
        }
    }
}
