/*
 * Callbacks through which FileAdapter hands row taps, media, retry, cancel, download and share
 * actions, and the readiness of its download views, to the screen that owns it.
 */
package mobile9.adapter;

import mobile9.backend.model.Collection;
import mobile9.backend.model.File;
import mobile9.backend.model.MangaChapter;

public interface FileAdapter$Listener {
    void onChapterClick(MangaChapter mangaChapter);

    void onCollectionClick(Collection collection);

    void onFileClick(File file);

    void onPreviewClick(int rawId);

    void onGifClick();

    void onMediaPlay(File file);

    void onShare();

    void onVideoMediaClick();

    void onViewsReady();

    void onRetry();

    void onCancel();

    void onDownload();
}
