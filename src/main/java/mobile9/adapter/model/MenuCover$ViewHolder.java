/*
 * Holds the views of the menu cover cell: the cover image and its overlay, the avatar and its
 * wrapper, the name and group labels, a dropdown with a chevron, and a promo image. Each is looked
 * up once by id and stays null when missing, and the cover binder checks a field for null before
 * using it.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobile9.cronus.R;

public class MenuCover$ViewHolder {

    public ImageView cover;
    public View overlay;
    public RelativeLayout avatarWrap;
    public ImageView avatar;
    public TextView name;
    public TextView group;
    public View dropdown;
    public ImageView chevron;
    public ImageView promo;

    public MenuCover$ViewHolder(View itemView) {
        cover = (ImageView) itemView.findViewById(R.id.cover);
        overlay = itemView.findViewById(R.id.overlay);
        avatarWrap = (RelativeLayout) itemView.findViewById(R.id.avatar_wrap);
        avatar = (ImageView) itemView.findViewById(R.id.avatar);
        name = (TextView) itemView.findViewById(R.id.name);
        group = (TextView) itemView.findViewById(R.id.group);
        dropdown = itemView.findViewById(R.id.dropdown);
        chevron = (ImageView) itemView.findViewById(R.id.chevron);
        promo = (ImageView) itemView.findViewById(R.id.promo);
    }
}
