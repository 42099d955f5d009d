/*
 * Looks up the views of an inflated collection card once, at construction: a tap target, the card,
 * four thumbnail slots, and name and total labels.
 */
package mobile9.adapter.model;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile9.cronus.R;

public class CollectionCardItem$ViewHolder {

        public View tapView;
        public CardView card;
        public ImageView thumb1, thumb2, thumb3, thumb4;
        public TextView name, total;

        /**
         * findViewById gives null for an id the inflated layout lacks, so any of these fields may
         * be null, and CollectionCardItem.bindViewHolder checks each one before using it.
         */
        public CollectionCardItem$ViewHolder(View v) {
            tapView = v.findViewById(R.id.tap);
            card = (CardView) v.findViewById(R.id.card);
            thumb1 = (ImageView) v.findViewById(R.id.thumb_1);
            thumb2 = (ImageView) v.findViewById(R.id.thumb_2);
            thumb3 = (ImageView) v.findViewById(R.id.thumb_3);
            thumb4 = (ImageView) v.findViewById(R.id.thumb_4);
            name = (TextView) v.findViewById(R.id.name);
            total = (TextView) v.findViewById(R.id.total);
        }
    }
