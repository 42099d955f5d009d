/*
 * Callback through which the splash screen tells its host that loading is done.
 */
package mobile9.fragment;

public abstract interface SplashFragment$Listener
{
  public abstract void onSplashFinished();
}
