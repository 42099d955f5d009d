/*
 * Holds the button of a "see newest" gallery cell, looked up by id.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.Button;

import com.mobile9.cronus.R;

public class GallerySeeNewest$ViewHolder {

    public Button newestBtn;

    public GallerySeeNewest$ViewHolder(View itemView) {
        newestBtn = (Button) itemView.findViewById(R.id.newest);
    }
}
