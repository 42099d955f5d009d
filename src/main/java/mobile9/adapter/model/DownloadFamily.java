package mobile9.adapter.model;

import com.mobile9.cronus.R;

import mobile9.util.ResourcesUtil;

/**
 * Row for one family in the downloads list, with the number of its downloaded files.
 */
public class DownloadFamily {

    public static final int LAYOUT_ID = R.layout.cell_download_family;

    private String mFamilyId;
    private Integer mCount;

    public DownloadFamily(String familyId, Integer count) {
        mFamilyId = familyId;
        mCount = count;
    }

    /**
     * position is stored on tapView (the R.id.family view) as an Integer tag.
     */
    public void bindViewHolder(DownloadFamily$ViewHolder viewHolder, int position) {
        if (viewHolder.tapView != null) {
            viewHolder.tapView.setTag(position);
        }
        if (viewHolder.name != null) {
            viewHolder.name.setText(ResourcesUtil.getStringByName("family_" + mFamilyId));
        }
        if (viewHolder.total != null) {
            viewHolder.total.setText(String.format(ResourcesUtil.getString(R.string.num_files), mCount));
        }
    }

    public String getFamilyId() {
        return mFamilyId;
    }
}
