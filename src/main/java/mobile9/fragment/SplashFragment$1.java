package mobile9.fragment;

import android.content.DialogInterface;

import mobile9.common.Thumb;

class SplashFragment$1
  implements DialogInterface.OnClickListener
{
  final SplashFragment fragment;
  
  SplashFragment$1(SplashFragment paramSplashFragment)
  {
    fragment = paramSplashFragment;
  }
  
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    // DialogInterface.BUTTON_POSITIVE is -1, so the positive button stores 1 and any other button
    // stores 0.
    Thumb.setDataSavingMode(paramInt == -1 ? 1 : 0);
    if (fragment.listener != null) {
      fragment.listener.onSplashFinished();
    }
  }
}
