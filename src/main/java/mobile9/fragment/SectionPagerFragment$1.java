package mobile9.fragment;

public class SectionPagerFragment$1
  implements Runnable
{
  final SectionPagerFragment fragment;
  
  public SectionPagerFragment$1(SectionPagerFragment paramSectionPagerFragment)
  {
    fragment = paramSectionPagerFragment;
  }
  
  public void run()
  {
    // The adapter is replaced before the fetch so the new results fill empty pages.
    fragment.resetAdapter();
    fragment.loadItems();
  }
}
