/*
 * Wraps one row view in both a DownloadItem$ViewHolder and a DownloadFamily$ViewHolder; both are
 * constructed over the same view on every creation, whichever one the row is later bound through.
 */
package mobile9.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import mobile9.adapter.model.DownloadFamily$ViewHolder;
import mobile9.adapter.model.DownloadItem$ViewHolder;

public class DownloadViewHolder extends RecyclerView.ViewHolder {

    public DownloadItem$ViewHolder downloadItemHolder;
    public DownloadFamily$ViewHolder downloadFamilyHolder;

    public DownloadViewHolder(View base) {
        super(base);
        downloadItemHolder = new DownloadItem$ViewHolder(base);
        downloadFamilyHolder = new DownloadFamily$ViewHolder(base);
    }
}
