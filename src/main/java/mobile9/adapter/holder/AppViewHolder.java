/*
 * RecyclerView holder whose only job is to wrap its row view in an AppItem$ViewHolder built over
 * that same view.
 */
package mobile9.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import mobile9.adapter.model.AppItem$ViewHolder;

public class AppViewHolder extends RecyclerView.ViewHolder {

    public AppItem$ViewHolder appHolder;

    public AppViewHolder(View base) {
        super(base);
        appHolder = new AppItem$ViewHolder(base);
    }
}
