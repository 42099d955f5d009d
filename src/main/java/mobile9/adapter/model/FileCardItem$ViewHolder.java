/*
 * Caches the views of one file card or thumbnail cell, looked up once by id from the inflated item
 * view so binding code can reach them without searching again. One holder class serves every card
 * layout, so any field whose id is absent from the layout in use stays null, which is why binders
 * check each field first. A progress bar, when the layout has one, is tinted through
 * ProgressBarUtil as soon as it is found.
 */
package mobile9.adapter.model;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobile9.cronus.R;

import mobile9.util.ProgressBarUtil;

public class FileCardItem$ViewHolder {
        /**
         * Tap target; the card binder stores the item position in its tag.
         */
        public View tapView;

        // paid
        public ImageView premium;

        public ImageView thumb;
        public TextView name;

        // manga cards use this for latest chapter
        public TextView folder;

        /**
         * Wrapper view of the folder row, held apart from the folder text itself.
         */
        public View folderView;

        public TextView duration;

        public ProgressBar progress;

        public ImageView icon;
        public TextView noIcon;

        public TextView price;
        public TextView size;

        public CardView card;

        // audiobooks
        public ImageView audio;

        public View overlay;

        // squares
        public ImageView media;

        public FileCardItem$ViewHolder(View itemView) {
            tapView = itemView.findViewById(R.id.tap);

            card = (CardView) itemView.findViewById(R.id.card);

            icon = (ImageView) itemView.findViewById(R.id.icon);
            name = (TextView) itemView.findViewById(R.id.name);
            folder = (TextView) itemView.findViewById(R.id.folder);
            size = (TextView) itemView.findViewById(R.id.size);
            price = (TextView) itemView.findViewById(R.id.price);
            thumb = (ImageView) itemView.findViewById(R.id.thumb);

            noIcon = (TextView) itemView.findViewById(R.id.no_icon);

            media = (ImageView) itemView.findViewById(R.id.media);

            progress = (ProgressBar) itemView.findViewById(R.id.progress);

            duration = (TextView) itemView.findViewById(R.id.duration);

            audio = (ImageView) itemView.findViewById(R.id.audio);

            overlay = itemView.findViewById(R.id.overlay);

            premium = (ImageView) itemView.findViewById(R.id.premium);

            folderView = itemView.findViewById(R.id.folder_wrap);

            if (progress != null) {
                ProgressBarUtil.tintProgressBar(progress);
            }
        }
    }
