/*
 * Holder for every TopicAdapter row, with all six sub-holders built over the same view whatever
 * layout was inflated. TopicAdapter wires taps only where the button, header, card or more-card
 * sub-holder has a non-null tapView, then binds at most one sub-holder per view type; spacer rows
 * bind none.
 */
package mobile9.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import mobile9.adapter.model.ButtonItem$ViewHolder;
import mobile9.adapter.model.FileCardItem$ViewHolder;
import mobile9.adapter.model.HeaderItem$ViewHolder;
import mobile9.adapter.model.OverflowMoreCard$ViewHolder;
import mobile9.adapter.model.OverflowScrollItem$ViewHolder;
import mobile9.adapter.model.TopicBlank$ViewHolder;

public class TopicViewHolder extends RecyclerView.ViewHolder {

    public HeaderItem$ViewHolder headerHolder;
    public FileCardItem$ViewHolder cardHolder;
    public ButtonItem$ViewHolder buttonHolder;
    public TopicBlank$ViewHolder blankHolder;
    /**
     * Bound with TopicAdapter as its listener, so strip taps reach the adapter's forwarding
     * callbacks.
     */
    public OverflowScrollItem$ViewHolder overflowScrollHolder;
    public OverflowMoreCard$ViewHolder overflowMoreHolder;

    public TopicViewHolder(View base) {
        super(base);
        headerHolder = new HeaderItem$ViewHolder(base);
        cardHolder = new FileCardItem$ViewHolder(base);
        buttonHolder = new ButtonItem$ViewHolder(base);
        blankHolder = new TopicBlank$ViewHolder(base);
        overflowScrollHolder = new OverflowScrollItem$ViewHolder(base);
        overflowMoreHolder = new OverflowMoreCard$ViewHolder(base);
    }
}
