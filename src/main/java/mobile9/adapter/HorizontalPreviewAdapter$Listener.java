/*
 * Receives the index of the tapped preview image.
 */
package mobile9.adapter;

public interface HorizontalPreviewAdapter$Listener {
   void onPreviewClicked(int index);
}
