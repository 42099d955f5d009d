package mobile9.fragment;

import android.content.DialogInterface;

class MenuFragment$7 implements DialogInterface.OnDismissListener {
   final MenuFragment fragment;

   MenuFragment$7(MenuFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public void onDismiss(DialogInterface dialogInterface) {
      // Lets the next finished download show the install dialog again.
      fragment.updateDialogShown = false;
   }
}
