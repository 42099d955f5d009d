package mobile9.fragment;

import mobile9.adapter.MenuAdapter;
import mobile9.dialog.LoginDialog$Listener;

class MenuFragment$1 implements LoginDialog$Listener {
   final MenuFragment fragment;

   MenuFragment$1(MenuFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onLoginFinished(boolean loggedIn, boolean switchedMember) {
      // Member-dependent links are refreshed only after a successful login.
      if (loggedIn) {
         fragment.worker.run("menu_fragment.member_changed", null, fragment);
      }
   }

   @Override
   public final void onLoginStarted() {
      // Re-registers the member listener before the login flow begins.
      MenuAdapter.reregisterMemberListener();
   }
}
