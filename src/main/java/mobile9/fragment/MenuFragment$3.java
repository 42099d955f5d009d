package mobile9.fragment;

import android.content.DialogInterface;

class MenuFragment$3 implements DialogInterface.OnClickListener {
   final MenuFragment fragment;

   MenuFragment$3(MenuFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public void onClick(DialogInterface dialogInterface, int i) {
      // The host gets onMenuReady only when the adapter reports that update progress is shown.
      if (fragment.adapter != null && fragment.adapter.showUpdateProgress()) {
         if (fragment.listener != null) {
            fragment.listener.onMenuReady();
         }
      }
   }
}
