package mobile9.fragment;

import mobile9.adapter.MenuAdapter;
import mobile9.dialog.LoginDialog;

class MenuFragment$1 implements LoginDialog.Listener {
   final MenuFragment fragment;

   MenuFragment$1(MenuFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onLoginDialogClosed(boolean loggedIn, boolean switchedMember) {
      // Member-dependent links are refreshed only after a successful login.
      if (loggedIn) {
         fragment.worker.execute("menu_fragment.member_changed", null, fragment);
      }
   }

   @Override
   public final void onLoginSuccess() {
      // Re-registers the member listener before the login flow begins.
      MenuAdapter.reregisterMemberListener();
   }
}
