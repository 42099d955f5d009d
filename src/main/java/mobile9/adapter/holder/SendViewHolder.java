/*
 * RecyclerView holder that wraps its row view in one SendItem$ViewHolder constructed over that
 * same view.
 */
package mobile9.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import mobile9.adapter.model.SendItem$ViewHolder;

public class SendViewHolder extends RecyclerView.ViewHolder {

    public SendItem$ViewHolder sendHolder;

    public SendViewHolder(View base) {
        super(base);
        sendHolder = new SendItem$ViewHolder(base);
    }
}
