package mobile9.fragment;

import android.content.DialogInterface;

class MenuFragment$4 implements DialogInterface.OnClickListener {
   final MenuFragment fragment;

   MenuFragment$4(MenuFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public void onClick(DialogInterface dialogInterface, int i) {
      // Try-again button after a failed logout; runs logout once more.
      fragment.logout();
   }
}
