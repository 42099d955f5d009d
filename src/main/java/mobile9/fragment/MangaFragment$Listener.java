/*
 * Host callbacks for manga page taps and chapter read requests.
 */
package mobile9.fragment;

import mobile9.backend.model.MangaChapter;

public interface MangaFragment$Listener {
    void onPageTap();
    void onReadChapter(MangaChapter chapter);
}
