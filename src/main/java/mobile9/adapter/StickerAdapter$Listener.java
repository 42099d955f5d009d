/*
 * Receives a chosen sticker's path along with the id and family id of the file it belongs to.
 */
package mobile9.adapter;

public interface StickerAdapter$Listener {
        void onStickerSelected(String path, String fileId, String familyId);
    }
