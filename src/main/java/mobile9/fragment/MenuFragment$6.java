package mobile9.fragment;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

class MenuFragment$6 implements PopupMenu.OnMenuItemClickListener {
   final MenuFragment fragment;

   MenuFragment$6(MenuFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final boolean onMenuItemClick(MenuItem item) {
      boolean handled;
      // Only the logout entry, id 2, is handled, and only while a host listener is attached.
      if (fragment.listener != null && item.getItemId() == 2) {
         fragment.confirmLogout();
         handled = true;
      } else {
         handled = false;
      }
      return handled;
   }
}
