package mobile9.view;

/**
 * Told of each single tap on the page.
 */
public interface MangaWebView$OnTapListener {
    void onTap();
}
