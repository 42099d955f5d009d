package mobile9.fragment;

import android.content.DialogInterface;

class MenuFragment$2 implements DialogInterface.OnClickListener {
   final MenuFragment fragment;

   MenuFragment$2(MenuFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public void onClick(DialogInterface dialogInterface, int i) {
      // Positive answer of the logout confirmation starts the logout.
      fragment.logout();
   }
}
