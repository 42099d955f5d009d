/*
 * Wraps one RecyclerView row in twelve sub-holders, covering previews, ringtones, info, details,
 * volumes, chapters, cards, loading, collection cards and related files. Every one is constructed
 * over the same root view on each creation, whatever layout was inflated, so one holder class can
 * serve rows of different layouts while all twelve constructions run for each holder.
 */
package mobile9.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import mobile9.adapter.model.CollectionCardItem$ViewHolder;
import mobile9.adapter.model.FileCardItem$ViewHolder;
import mobile9.adapter.model.FileChapter$ViewHolder;
import mobile9.adapter.model.FileDetail$ViewHolder;
import mobile9.adapter.model.FileInfo$ViewHolder;
import mobile9.adapter.model.FileLoading$ViewHolder;
import mobile9.adapter.model.FilePreview$ViewHolder;
import mobile9.adapter.model.FilePreviewFonts$ViewHolder;
import mobile9.adapter.model.FilePreviewMulti$ViewHolder;
import mobile9.adapter.model.FileRelated$ViewHolder;
import mobile9.adapter.model.FileRingtones$ViewHolder;
import mobile9.adapter.model.FileVolume$ViewHolder;

public class FileViewHolder extends RecyclerView.ViewHolder {

    public FilePreview$ViewHolder previewHolder;
    public FilePreviewMulti$ViewHolder previewMultiHolder;
    public FilePreviewFonts$ViewHolder previewFontsHolder;
    public FileRingtones$ViewHolder ringtonesHolder;
    public FileInfo$ViewHolder infoHolder;
    public FileDetail$ViewHolder detailHolder;
    public FileVolume$ViewHolder volumeHolder;
    public FileChapter$ViewHolder chapterHolder;
    /**
     * Same card sub-holder type that TopicViewHolder uses for its file cards.
     */
    public FileCardItem$ViewHolder cardHolder;
    public FileLoading$ViewHolder loadingHolder;
    public CollectionCardItem$ViewHolder collectionCardHolder;
    public FileRelated$ViewHolder relatedHolder;

    /**
     * The view passed to super becomes itemView, and each sub-holder below receives that same
     * reference.
     */
    public FileViewHolder(View base) {
        super(base);
        previewHolder = new FilePreview$ViewHolder(base);
        previewMultiHolder = new FilePreviewMulti$ViewHolder(base);
        previewFontsHolder = new FilePreviewFonts$ViewHolder(base);
        ringtonesHolder = new FileRingtones$ViewHolder(base);
        infoHolder = new FileInfo$ViewHolder(base);
        detailHolder = new FileDetail$ViewHolder(base);
        volumeHolder = new FileVolume$ViewHolder(base);
        chapterHolder = new FileChapter$ViewHolder(base);
        cardHolder = new FileCardItem$ViewHolder(base);
        loadingHolder = new FileLoading$ViewHolder(base);
        collectionCardHolder = new CollectionCardItem$ViewHolder(base);
        relatedHolder = new FileRelated$ViewHolder(base);
    }
}
