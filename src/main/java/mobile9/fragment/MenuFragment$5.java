package mobile9.fragment;

import mobile9.common.Premium;
import mobile9.common.Premium$Callback;

class MenuFragment$5 implements Premium$Callback {
   final MenuFragment fragment;
   final boolean checked;

   MenuFragment$5(MenuFragment fragment, boolean checked) {
      this.fragment = fragment;
      this.checked = checked;
   }

   /**
    * The change is kept when ads were disabled or the member switched. A member switch also reruns
    * the member-changed task.
    */
   @Override
   public final void onResult(boolean disabledAds, boolean switchedMember) {
      if (!disabledAds && !switchedMember) {
         // Reset the toggle to its previous state
         fragment.adapter.setFamilyFilterChecked(!checked);
      } else {
         fragment.adapter.setFamilyFilterChecked(checked);
         Premium.setActive(checked);
         if (switchedMember) {
            fragment.worker.execute("menu_fragment.member_changed", null, fragment);
         }
      }
   }
}
