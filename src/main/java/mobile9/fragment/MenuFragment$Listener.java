/*
 * Callbacks the host activity implements to learn of menu selections and readiness.
 */
package mobile9.fragment;

public interface MenuFragment$Listener {
   void onItemSelected(String menuId, boolean selectedToClearStack);

   void onMenuReady();
}
