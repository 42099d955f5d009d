package mobile9.fragment;

class MenuFragment$9 implements Runnable {
   final MenuFragment fragment;
   final int state;

   MenuFragment$9(MenuFragment fragment, int state) {
      this.fragment = fragment;
      this.state = state;
   }

   @Override
   public void run() {
      // Applies a member state posted from another thread onto the main looper.
      fragment.setMemberState(state);
   }
}
