/*
 * Wraps one view in three sub-holders, for file cards, overflow more-cards and buttons, all built
 * over that view on each creation. The same three types appear in TopicViewHolder, where
 * TopicAdapter attaches tap listeners to their tapView fields.
 */
package mobile9.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import mobile9.adapter.model.ButtonItem$ViewHolder;
import mobile9.adapter.model.FileCardItem$ViewHolder;
import mobile9.adapter.model.OverflowMoreCard$ViewHolder;

public class SectionHorizontalScrollViewHolder extends RecyclerView.ViewHolder {

    public FileCardItem$ViewHolder cardHolder;
    public OverflowMoreCard$ViewHolder overflowMoreHolder;
    public ButtonItem$ViewHolder buttonHolder;

    public SectionHorizontalScrollViewHolder(View base) {
        super(base);
        cardHolder = new FileCardItem$ViewHolder(base);
        overflowMoreHolder = new OverflowMoreCard$ViewHolder(base);
        buttonHolder = new ButtonItem$ViewHolder(base);
    }
}
