/*
 * Receives the path of the icon the user tapped.
 */
package mobile9.adapter;

public interface IconAdapter$Listener {
   void onPathSelected(String path);
}
