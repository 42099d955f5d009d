/*
 * Fills the menu cover from a member or shows a logged-out state when there is none. The member is
 * read from the member backend when the object is created. setMember can replace it, and the
 * change shows on the next bind. Every view is checked for null first, so layouts lacking some of
 * them still bind.
 */
package mobile9.adapter.model;

import android.view.View;

import com.mobile9.cronus.R;

import mobile9.backend.MemberBackend;
import mobile9.backend.model.Member;
import mobile9.core.App;
import mobile9.util.ResourcesUtil;

public class MenuCover {

    public static final int LAYOUT_ID = R.layout.cell_menu_cover;

    private Member mMember;

    public MenuCover() {
        mMember = MemberBackend.getMember();
    }

    public void setMember(Member member) {
        mMember = member;
    }

    public void bindViewHolder(MenuCover$ViewHolder viewHolder) {
        if (mMember != null) {
            // The cover image and overlay change only when the member has a non-empty cover URL;
            // otherwise they keep what they already show.
            if (mMember.cover_img != null && !mMember.cover_img.isEmpty()) {
                if (viewHolder.cover != null) {
                    App.getImageLoader()
                            .load(mMember.cover_img)
                            .into(viewHolder.cover, null);
                }

                if (viewHolder.overlay != null) {
                    viewHolder.overlay.setVisibility(View.VISIBLE);
                }
            }

            if (viewHolder.avatar != null) {
                // A null or empty avatar URL leaves the avatar image as it is, but the wrapper
                // below still becomes visible.
                if (mMember.avatar != null && !mMember.avatar.isEmpty()) {
                    App.getImageLoader()
                            .load(mMember.avatar)
                            .into(viewHolder.avatar, null);
                }
            }

            if (viewHolder.avatarWrap != null) {
                viewHolder.avatarWrap.setVisibility(View.VISIBLE);
            }

            if (viewHolder.name != null) {
                viewHolder.name.setText(mMember.name);
            }

            if (viewHolder.group != null) {
                // Premium members get the premium label and all others the plain member label.
                viewHolder.group.setText(ResourcesUtil.getString(mMember.is_premium ? R.string.premium_member : R.string.member));
                viewHolder.group.setVisibility(View.VISIBLE);
            }
        } else {
            // The logged-out branch resets each view the member branch may have changed: a
            // transparent cover, a hidden overlay and wrapper, the default avatar, the login text
            // as the name, and the group label removed.
            if (viewHolder.cover != null) {
                viewHolder.cover.setImageResource(android.R.color.transparent);
            }

            if (viewHolder.overlay != null) {
                viewHolder.overlay.setVisibility(View.INVISIBLE);
            }

            if (viewHolder.avatar != null) {
                viewHolder.avatar.setImageResource(R.drawable.img_avatar);
            }

            if (viewHolder.avatarWrap != null) {
                viewHolder.avatarWrap.setVisibility(View.INVISIBLE);
            }

            if (viewHolder.name != null) {
                viewHolder.name.setText(R.string.login);
            }

            if (viewHolder.group != null) {
                viewHolder.group.setVisibility(View.GONE);
            }
        }
    }
}
