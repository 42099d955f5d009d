/*
 * Wraps a section row view in seven sub-holders, for buttons, headers, errors, file cards,
 * horizontal overflow strips, overflow more-cards and promos, each built over the same view on
 * every creation. The set is the one in TopicViewHolder without the blank holder, plus error and
 * promo holders, so bind code written against the shared types fits either holder.
 */
package mobile9.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import mobile9.adapter.model.ButtonItem$ViewHolder;
import mobile9.adapter.model.ErrorItem$ViewHolder;
import mobile9.adapter.model.FileCardItem$ViewHolder;
import mobile9.adapter.model.HeaderItem$ViewHolder;
import mobile9.adapter.model.OverflowMoreCard$ViewHolder;
import mobile9.adapter.model.OverflowScrollItem$ViewHolder;
import mobile9.adapter.model.SectionPromo$ViewHolder;

public class SectionViewHolder extends RecyclerView.ViewHolder {

    public ButtonItem$ViewHolder buttonHolder;
    public HeaderItem$ViewHolder headerHolder;
    public ErrorItem$ViewHolder errorHolder;
    public FileCardItem$ViewHolder cardHolder;
    /**
     * Same holder type that TopicAdapter binds, passing itself as the strip's click listener.
     */
    public OverflowScrollItem$ViewHolder overflowScrollHolder;
    public OverflowMoreCard$ViewHolder overflowMoreHolder;
    public SectionPromo$ViewHolder promoHolder;

    public SectionViewHolder(View base) {
        super(base);
        buttonHolder = new ButtonItem$ViewHolder(base);
        headerHolder = new HeaderItem$ViewHolder(base);
        errorHolder = new ErrorItem$ViewHolder(base);
        cardHolder = new FileCardItem$ViewHolder(base);
        overflowScrollHolder = new OverflowScrollItem$ViewHolder(base);
        overflowMoreHolder = new OverflowMoreCard$ViewHolder(base);
        promoHolder = new SectionPromo$ViewHolder(base);
    }
}
