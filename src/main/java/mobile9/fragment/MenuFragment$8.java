package mobile9.fragment;

import android.content.DialogInterface;

import mobile9.common.Update;

class MenuFragment$8 implements DialogInterface.OnClickListener {
   final MenuFragment fragment;

   MenuFragment$8(MenuFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public void onClick(DialogInterface dialogInterface, int i) {
      // Passes false, unlike the cancelled-download path in MenuFragment, which passes true.
      Update.openDownloadedApk(fragment.getContext(), null, false);
   }
}
