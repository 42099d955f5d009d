/*
 * Drives the RecyclerView of a file's detail screen. rebuildItems turns the GalleryFile into an
 * ordered list of row models, getItemViewType maps each model to a number, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder casts the model back to fill it. While loaded
 * is false the list holds a loading row with info and detail. Once the caller sets loaded and
 * rebuilds, it holds a preview, info, detail, manga volumes with the chapters of expanded volumes,
 * related files and related collections, always closed by a spacer. Views that appear once on the
 * screen, such as the download button, progress bar, GIF view and media button, are kept in fields
 * when their holder is created, so showFile, showProgress and loadGif can update them directly.
 * Clicks on registered views go to onClick, which reads view ids and tags and forwards them to
 * FileAdapter$Listener.
 */
package mobile9.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.felipecsl.gifimageview.library.GifImageView;
import com.mobile9.cronus.R;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mobile9.adapter.holder.FileViewHolder;
import mobile9.adapter.model.CollectionCardItem;
import mobile9.adapter.model.FileCardItem;
import mobile9.adapter.model.FileCardItem$ViewHolder;
import mobile9.adapter.model.FileChapter;
import mobile9.adapter.model.FileChapterHeader;
import mobile9.adapter.model.FileDetail;
import mobile9.adapter.model.FileInfo;
import mobile9.adapter.model.FileLoading;
import mobile9.adapter.model.FilePreview;
import mobile9.adapter.model.FilePreviewFonts;
import mobile9.adapter.model.FilePreviewMulti;
import mobile9.adapter.model.FileRelated;
import mobile9.adapter.model.FileRingtones;
import mobile9.adapter.model.FileRingtones$ViewHolder;
import mobile9.adapter.model.FileVolume;
import mobile9.adapter.model.RingtonesItem;
import mobile9.adapter.model.Spacer;
import mobile9.backend.model.Collection;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryFile;
import mobile9.backend.model.MangaChapter;
import mobile9.backend.model.MangaVolume;
import mobile9.common.AudioPlayer;
import mobile9.common.FileHandler;
import mobile9.common.Gif$Callback;
import mobile9.core.Analytics;
import mobile9.core.Http;
import mobile9.util.ResourcesUtil;

/**
 * Listens to clicks on its own rows and to taps in the horizontal preview list, and answers
 * AudioPlayer with the ringtone row that was tapped last.
 */
public class FileAdapter extends RecyclerView.Adapter implements View.OnClickListener, HorizontalPreviewAdapter$Listener, AudioPlayer.Listener {
    /**
     * Receives every user action; onClick ignores all clicks while this is null.
     */
    public FileAdapter$Listener listener;
    /**
     * Row models in display order. A position in this list is the adapter position, and it is also
     * the value stored in the tags of tap and audio card views.
     */
    public List<Object> items;
    /**
     * Loading indicator of the most recently created preview cell; loadGif shows it and
     * GifBytesCallback hides it.
     */
    public ProgressBar loadingBar;
    private ProgressBar downloadProgressBar;
    public ImageView mediaButton;
    private Context context;
    // When set, the ringtone preview starts playing as soon as its cell is bound
    public boolean autoPlay;
    public View tooltipView;
    GifImageView gifView;
    public View gifButton;
    /**
     * Files shown as cards ahead of the file's own related_files. rebuildItems reads this field,
     * so set it before rebuilding.
     */
    public File[] extraRelatedFiles;
    public GalleryFile galleryFile;
    /**
     * Last tapped audio row; null until the first media tap.
     */
    private RingtonesItem currentRingtone;
    private Button downloadButton;
    private ImageButton cancelButton;
    private TextView downloadLabel;
    private View downloadView;
    private SharedPreferences preferences;
    /**
     * Indices of the manga volumes whose chapters are listed. onClick toggles entries, and
     * rebuildItems inserts the chapters.
     */
    public Set<Integer> expandedVolumes;
    /**
     * Loading row made by the last rebuild done while not loaded; showError writes its message.
     */
    private FileLoading fileLoading;
    // False while the file details are still loading
    public boolean loaded;

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // Numbers 1 to 11 are this adapter's fixed row types and are tested first. FileCardItem's
        // range is tested before 12, and CollectionCardItem's range is tested last.
        int layoutId;

        if (i == 1) {
            layoutId = R.layout.cell_file_preview;
        } else if (i == 2) {
            layoutId = R.layout.cell_file_preview_multi;
        } else if (i == 3) {
            layoutId = R.layout.cell_file_preview_fonts;
        } else if (i == 4) {
            layoutId = R.layout.cell_file_ringtones;
        } else if (i == 5) {
            layoutId = R.layout.cell_file_info;
        } else if (i == 6) {
            layoutId = R.layout.cell_file_detail;
        } else if (i == 7) {
            layoutId = R.layout.cell_file_related;
        } else if (i == 8) {
            layoutId = R.layout.cell_file_chapter_header;
        } else if (i == 9) {
            layoutId = R.layout.cell_file_volume;
        } else if (i == 10) {
            layoutId = R.layout.cell_file_chapter;
        } else if (i == 11) {
            layoutId = R.layout.item_spacer;
        } else if (FileCardItem.isMatchingViewType(i)) {
            layoutId = FileCardItem.getLayout(i);
        } else if (i == 12) {
            layoutId = R.layout.cell_file_loading;
        } else if (CollectionCardItem.isMatchingViewType(i)) {
            layoutId = CollectionCardItem.getLayout(i);
        } else {
            layoutId = 0;
        }

        // An unmatched number leaves layoutId 0, which is logged to Analytics before inflation.
        if (layoutId == 0) {
            Analytics.logError("layout_id", "FileAdapter", "viewType=" + i);
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        FileViewHolder holder = new FileViewHolder(view);

        // The null checks below find out which views the inflated layout provides. Single views
        // are stored in fields, so each field points at the most recently created holder that has
        // that view.
        if (holder.ringtonesHolder.mediaBtn != null) {
            this.mediaButton = holder.ringtonesHolder.mediaBtn;
            this.mediaButton.setOnClickListener(this);
        }

        if (holder.previewHolder.preview != null) {
            holder.previewHolder.preview.setOnClickListener(this);
        }

        if (holder.previewHolder.videoMediaBtn != null) {
            holder.previewHolder.videoMediaBtn.setOnClickListener(this);
        }

        if (holder.previewHolder.gif != null) {
            this.gifView = holder.previewHolder.gif;
        }

        if (holder.previewHolder.gifBtn != null) {
            this.gifButton = holder.previewHolder.gifBtn;
            this.gifButton.setOnClickListener(this);
        }

        if (holder.previewHolder.loadingIndicator != null) {
            this.loadingBar = holder.previewHolder.loadingIndicator;
        }

        if (holder.previewFontsHolder.preview != null) {
            holder.previewFontsHolder.preview.setOnClickListener(this);
        }

        if (holder.detailHolder.shareBtn != null) {
            holder.detailHolder.shareBtn.setOnClickListener(this);
        }

        // The tooltip is captured only while the share_tooltip preference is false. hideTooltip
        // sets it to true, so later holders do not capture the tooltip again.
        if (holder.detailHolder.tooltip != null && !this.preferences.getBoolean("share_tooltip", false)) {
            this.tooltipView = holder.detailHolder.tooltip;

            if (holder.detailHolder.tooltipContent != null) {
                holder.detailHolder.tooltipContent.setOnClickListener(this);
            }
        }

        if (holder.detailHolder.cancelBtn != null) {
            this.cancelButton = holder.detailHolder.cancelBtn;
            this.cancelButton.setOnClickListener(this);
        }

        if (holder.detailHolder.downloadBtn != null) {
            this.downloadButton = holder.detailHolder.downloadBtn;
            this.downloadButton.setOnClickListener(this);
        }

        if (holder.detailHolder.downloadProgressBar != null) {
            this.downloadProgressBar = holder.detailHolder.downloadProgressBar;
        }

        if (holder.detailHolder.downloadLabel != null) {
            this.downloadLabel = holder.detailHolder.downloadLabel;
        }

        if (holder.detailHolder.downloadView != null) {
            this.downloadView = holder.detailHolder.downloadView;
        }

        if (holder.cardHolder.tapView != null) {
            holder.cardHolder.tapView.setOnClickListener(this);
        }

        // Only CARD_AUDIO cards have a playable media view; onBindViewHolder gives them the matching
        // RingtonesItem tag.
        if (i == FileCardItem.CARD_AUDIO) {
            if (holder.cardHolder.media != null) {
                holder.cardHolder.media.setOnClickListener(this);
            }
        }

        // Runs for every holder created once both download views are known, so the listener can be
        // told more than once.
        if (this.downloadButton != null && this.downloadView != null && this.listener != null) {
            this.listener.onViewsReady();
        }

        if (holder.loadingHolder.retryBtn != null) {
            holder.loadingHolder.retryBtn.setOnClickListener(this);
        }

        return holder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        FileViewHolder fileHolder = (FileViewHolder) holder;
        // getItem returns null for a position past the end, and then nothing is bound.
        Object item = getItem(i);

        if (item != null) {
            int type = getItemViewType(i);

            // Types 8 (chapter header) and 11 (spacer) have nothing to bind.
            if (type == 1) {
                ((FilePreview) item).bindViewHolder(fileHolder.previewHolder);
            } else if (type == 2) {
                ((FilePreviewMulti) item).bindViewHolder(fileHolder.previewMultiHolder, this);
            } else if (type == 3) {
                ((FilePreviewFonts) item).bindViewHolder(fileHolder.previewFontsHolder);
            } else if (type == 4) {
                FileRingtones$ViewHolder ringtonesHolder = fileHolder.ringtonesHolder;
                ((FileRingtones) item).bindViewHolder(ringtonesHolder);
                // This tag carries no list position, unlike the CARD_AUDIO card tag. onClick treats
                // position -1 as the screen's own file.
                ringtonesHolder.mediaBtn.setTag(new RingtonesItem(ringtonesHolder.mediaBtn, ringtonesHolder.progressBar, ringtonesHolder.duration, null));

                // autoPlay is cleared before the click so that a later rebind does not start
                // playback again. The click goes through the same path as a user tap, on the media
                // button of the last created ringtones holder.
                if (this.autoPlay) {
                    this.autoPlay = false;
                    onClick(this.mediaButton);
                }
            } else if (type == 5) {
                ((FileInfo) item).bindViewHolder(fileHolder.infoHolder);
            } else if (type == 6) {
                ((FileDetail) item).bindViewHolder(fileHolder.detailHolder);
            } else if (type == 9) {
                FileVolume fileVolume = (FileVolume) item;
                // The volume row is drawn expanded when its index is in expandedVolumes. i is the
                // position that onClick later reads back from the tap view's tag.
                fileVolume.bindViewHolder(fileHolder.volumeHolder, i, this.expandedVolumes.contains(fileVolume.getIndex()));
            } else if (type == 10) {
                ((FileChapter) item).bindViewHolder(fileHolder.chapterHolder, i);
            } else if (FileCardItem.isMatchingViewType(type)) {
                FileCardItem$ViewHolder cardHolder = fileHolder.cardHolder;
                ((FileCardItem) item).bindViewHolder(cardHolder, i, type);

                if (type == FileCardItem.CARD_AUDIO) {
                    // A recycled view may still be playing; stop it before reusing the view
                    RingtonesItem tag = (RingtonesItem) cardHolder.media.getTag();
                    if (tag != null && tag.isActive()) {
                        AudioPlayer.reset();
                    }

                    // The tag keeps the list position i, which onClick uses to fetch this card's
                    // file from items.
                    cardHolder.media.setTag(new RingtonesItem(cardHolder.media, cardHolder.progress, cardHolder.duration, cardHolder.folderView, i));
                }
            } else if (type == 12) {
                ((FileLoading) item).bindViewHolder(fileHolder.loadingHolder);
            } else if (CollectionCardItem.isMatchingViewType(type)) {
                ((CollectionCardItem) item).bindViewHolder(fileHolder.collectionCardHolder, i);
            } else if (type == 7) {
                ((FileRelated) item).bindViewHolder(fileHolder.relatedHolder);
            }
        }
    }

    public FileAdapter(Context context, GalleryFile galleryFile, FileAdapter$Listener listener) {
        this.items = new ArrayList<>();
        this.expandedVolumes = new HashSet<>();
        this.autoPlay = false;
        this.loaded = false;
        this.context = context;
        this.galleryFile = galleryFile;
        this.listener = listener;
        // Read in onCreateViewHolder for the tooltip flag and written by hideTooltip.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // loaded starts false, so this first rebuild builds the loading rows and creates
        // fileLoading, which showError needs.
        rebuildItems();
    }

    /**
     * Synchronized on the adapter. It returns null rather than throwing for an index at or past
     * the end, for example index 5 with 5 items.
     */
    public final synchronized Object getItem(int i) {
        Object obj = null;
        int size = this.items.size();

        if (size > 0 && i < size) {
            obj = this.items.get(i);
        }

        return obj;
    }

    public final void showError(String errorMessage) {
        // Refreshes every row so the loading cell rebinds with the new message; the retry click
        // passes null here before retrying.
        this.fileLoading.setError(errorMessage);
        notifyDataSetChanged();
    }

    public final void showFile(File file, boolean hasFile, boolean isAppInstalled) {
        // Does nothing until the detail cell has been created and both download views have been
        // captured.
        if (this.downloadButton != null && this.downloadView != null) {
            // The label comes from hasFile as passed in, before the installed-app check below can
            // change it.
            String actionLabel = FileHandler.getActionLabel(file, hasFile);

            // An installed app counts as having the file, which affects only the button
            // background. Example: hasFile false and file.isAppInstalled() true give the label for
            // false but the downloaded background.
            if (!hasFile && file.isAppInstalled()) {
                hasFile = true;
            }

            boolean hasFileState = hasFile;

            // View updates must run on the main thread. From any other thread, the values are
            // copied into final locals and the same update is posted to the main looper.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                updateDownloadButton(actionLabel, hasFileState, isAppInstalled);
            } else {
                final String finalActionLabel = actionLabel;
                final boolean finalHasFile = hasFileState;
                final boolean finalIsAppInstalled = isAppInstalled;
                new Handler(Looper.getMainLooper()).post(
                        new Runnable() {
                            @Override
                            public void run() {
                                updateDownloadButton(finalActionLabel, finalHasFile, finalIsAppInstalled);
                            }
                        }
                );
            }
        }
    }

    public final void showProgress(String progressMessage, int progress, int totalProgress, boolean isIndeterminate) {
        // Keeps the cancel button clickable.
        showProgressWithClick(progressMessage, progress, totalProgress, isIndeterminate, false);
    }

    /**
     * Each view is updated only if its cell has been created, so calls made before that are
     * dropped.
     */
    public final void showProgressWithClick(String message, int progress, int max, boolean indeterminate, boolean cancelDisabled) {
        if (this.downloadLabel != null) {
            this.downloadLabel.setText(message);
        }

        if (this.downloadProgressBar != null) {
            // max is set before progress because ProgressBar clamps progress to the current max.
            // For example, progress 50 against an old max of 10 would stay at 10.
            this.downloadProgressBar.setIndeterminate(indeterminate);
            this.downloadProgressBar.setMax(max);
            this.downloadProgressBar.setProgress(progress);
        }

        if (this.cancelButton != null) {
            // cancelDisabled makes the button ignore clicks without hiding it.
            this.cancelButton.setClickable(!cancelDisabled);
        }
    }

    /**
     * Fetches the GIF at url off the main thread. GifBytesCallback gets the bytes on the main thread,
     * or null when the fetch fails.
     */
    public final void loadGif(final String url) {
        // Needs the preview cell to have been created, since gifButton and loadingBar come from
        // it.
        this.gifButton.setVisibility(View.GONE);
        this.loadingBar.setVisibility(View.VISIBLE);
        final Gif$Callback callback = new GifBytesCallback(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] bytes = null;
                try {
                    Response response = Http.request().url(url).newCall().execute();
                    // A response outside the 2xx range leaves bytes null, just as an IOException
                    // does.
                    if (response.isSuccessful()) {
                        bytes = response.body().bytes();
                    }
                } catch (IOException e) {
                    bytes = null;
                }
                final byte[] gifBytes = bytes;
                // The callback changes views, so it is posted to the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onBytesLoaded(gifBytes);
                    }
                });
            }
        }).start();
    }

    public final boolean isContentReady() {
        // Setting loaded alone changes no rows; rebuildItems must run again to replace the loading
        // rows with the detail rows.
        return this.loaded && !this.items.isEmpty();
    }

    public final void setDownloadEnabled(boolean enabled) {
        // Does nothing until the detail cell is created.
        if (this.downloadButton != null) {
            this.downloadButton.setEnabled(enabled);
        }
    }

    private void updateDownloadButton(String text, boolean hasFile, boolean isAppInstalled) {
        // Reached only on the main thread, after showFile has checked that both views exist.
        this.downloadButton.setText(text);
        this.downloadButton.setBackgroundResource(hasFile ? R.drawable.btn_downloaded_background : R.drawable.btn_background);
        // downloadView and downloadButton swap visibility: isAppInstalled true shows the view and
        // hides the button. INVISIBLE keeps each one's space in the layout.
        this.downloadView.setVisibility(isAppInstalled ? View.VISIBLE : View.INVISIBLE);
        this.downloadButton.setVisibility(isAppInstalled ? View.INVISIBLE : View.VISIBLE);
    }

    public final void rebuildItems() {
        GalleryFile fileToRebuild = this.galleryFile;
        // The list is cleared and refilled in place on the calling thread. The RecyclerView hears
        // of the change only when the posted notify runs on the main thread.
        this.items.clear();

        if (this.loaded) {
            String familyId = fileToRebuild.getFamilyId();

            // Ringtones and notifications get the audio row. Other families get one preview row,
            // with multi-preview checked before fonts.
            switch (familyId) {
                case "ringtones":
                case "notifications":
                    this.items.add(new FileRingtones(fileToRebuild));
                    break;
                default:
                    if (fileToRebuild.isMultiplePreview()) {
                        this.items.add(new FilePreviewMulti(this.context, fileToRebuild));
                    } else if (familyId.equals("fonts")) {
                        this.items.add(new FilePreviewFonts(fileToRebuild));
                    } else {
                        this.items.add(new FilePreview(fileToRebuild));
                    }
                    break;
            }

            this.items.add(new FileInfo(fileToRebuild));
            this.items.add(new FileDetail(fileToRebuild));

            if (fileToRebuild.hasVolumes()) {
                this.items.add(new FileChapterHeader());

                // Each volume's chapters follow it directly. Example: with three volumes,
                // expandedVolumes {1} and two chapters in volume 1, the rows are header, V0, V1,
                // C, C, V2.
                int volumeIndex = 0;
                for (MangaVolume volume : fileToRebuild.volumes) {
                    this.items.add(new FileVolume(volume, volumeIndex));

                    if (this.expandedVolumes.contains(volumeIndex)) {
                        for (MangaChapter chapter : volume.chapters) {
                            this.items.add(new FileChapter(chapter));
                        }
                    }
                    volumeIndex++;
                }
            }

            // Counts the extra files placed ahead of related_files, for the row fill computed
            // below.
            int totalRelatedItems = 0;
            boolean hasRelatedFiles = this.extraRelatedFiles != null && this.extraRelatedFiles.length > 0;

            // One related-files header covers both the extra files and the file's own
            // related_files.
            if (fileToRebuild.hasRelatedFiles() || hasRelatedFiles) {
                this.items.add(new FileRelated(ResourcesUtil.getString(R.string.related_files)));
                int itemsPerRow = FileCardItem.getSectionItemPerRow(fileToRebuild.getFamilyId());

                if (hasRelatedFiles) {
                    int index = 0;
                    for (File file : this.extraRelatedFiles) {
                        FileCardItem fileCardItem = new FileCardItem(file);
                        this.items.add(fileCardItem);
                        index++;
                    }
                    totalRelatedItems = index;
                }

                if (fileToRebuild.hasRelatedFiles()) {
                    // The first related cards fill up the row left partly used by the extra files
                    int spacerIndex = totalRelatedItems > 0 ? totalRelatedItems % itemsPerRow : 0;
                    if (spacerIndex == itemsPerRow) {
                        spacerIndex = 0;
                    }

                    for (File file : fileToRebuild.related_files) {
                        FileCardItem relatedCard = new FileCardItem(file);
                        if (spacerIndex > 0) {
                            relatedCard.setExpandHeight(true);
                            spacerIndex--;
                        }

                        this.items.add(relatedCard);
                    }
                }
            }

            // Collections get their own header and cards after the related files.
            if (fileToRebuild.related_collections != null && fileToRebuild.related_collections.length > 0) {
                this.items.add(new FileRelated(ResourcesUtil.getString(R.string.related_collections)));

                for (Collection collection : fileToRebuild.related_collections) {
                    this.items.add(new CollectionCardItem(collection));
                }
            }
        } else {
            // Kept in a field so that showError can reach this row later.
            this.fileLoading = new FileLoading(fileToRebuild);
            this.items.add(this.fileLoading);
            this.items.add(new FileInfo(fileToRebuild));
            this.items.add(new FileDetail(fileToRebuild, false));
        }

        // Both branches end with a spacer row, so the list is never empty after a rebuild.
        this.items.add(new Spacer());
        // Posted even when already on the main thread, so the notify runs on a later turn of the
        // loop.
        new Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                }
        );
    }

    private void hideTooltip() {
        if (this.tooltipView != null) {
            this.tooltipView.setVisibility(View.GONE);
            // Persisting the flag stops onCreateViewHolder from capturing the tooltip in any later
            // holder or adapter that reads the same default preferences.
            this.preferences.edit().putBoolean("share_tooltip", true).apply();
        }
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final int getItemViewType(int i) {
        Object item = getItem(i);

        // Out-of-range positions get the base adapter's type.
        if (item == null) {
            return super.getItemViewType(i);
        }

        // Each number here must match a layout in onCreateViewHolder and a cast in
        // onBindViewHolder. Card rows supply their own section or collection type numbers.
        return item instanceof FilePreview ? 1 :
                item instanceof FilePreviewMulti ? 2 :
                        item instanceof FilePreviewFonts ? 3 :
                                item instanceof FileRingtones ? 4 :
                                        item instanceof FileInfo ? 5 :
                                                item instanceof FileDetail ? 6 :
                                                        item instanceof FileRelated ? 7 :
                                                                item instanceof FileCardItem ? ((FileCardItem) item).getSectionCardType() :
                                                                        item instanceof FileChapterHeader ? 8 :
                                                                                item instanceof FileVolume ? 9 :
                                                                                        item instanceof FileChapter ? 10 :
                                                                                                item instanceof Spacer ? 11 :
                                                                                                        item instanceof FileLoading ? 12 :
                                                                                                                item instanceof CollectionCardItem ? ((CollectionCardItem) item).getViewType() :
                                                                                                                        super.getItemViewType(i);
    }

    @Override
    public final void onPreviewClicked(int index) {
        if (this.listener != null) {
            this.listener.onPreviewClick(index);
        }
    }

    @Override
    public void onClick(View view) {
        // Every click, including the tooltip dismissal, is ignored while listener is null.
        if (this.listener != null) {
            switch (view.getId()) {
                case R.id.tooltip_content:
                    hideTooltip();
                    break;
                case R.id.tap:
                    // The tap view's tag is the list position set at bind time. Volume rows are
                    // toggled here, and the other row kinds are forwarded to the listener.
                    Object item = this.items.get((Integer) view.getTag());
                    if (item instanceof FileCardItem) {
                        this.listener.onFileClick(((FileCardItem) item).getFile());
                    } else if (item instanceof FileVolume) {
                        int volumeIndex = ((FileVolume) item).getIndex();
                        if (this.expandedVolumes.contains(volumeIndex)) {
                            // Changing the set and then rebuilding shows or hides that volume's
                            // chapter rows.
                            this.expandedVolumes.remove(volumeIndex);
                        } else {
                            this.expandedVolumes.add(volumeIndex);
                        }

                        rebuildItems();
                    } else if (item instanceof FileChapter) {
                        this.listener.onChapterClick(((FileChapter) item).getChapter());
                    } else if (item instanceof CollectionCardItem) {
                        this.listener.onCollectionClick(((CollectionCardItem) item).getCollection());
                    }
                    break;
                case R.id.media:
                case R.id.ringtones_media:
                    RingtonesItem ringtonesItem = (RingtonesItem) view.getTag();
                    if (ringtonesItem != null) {
                        // The player is reset only when a different row is active, so tapping the
                        // active row again does not reset it.
                        if (this.currentRingtone != null && this.currentRingtone.isActive() && this.currentRingtone.getPosition() != ringtonesItem.getPosition()) {
                            AudioPlayer.reset();
                        }

                        this.currentRingtone = ringtonesItem;
                        this.currentRingtone.setActive(true);
                        int position = ringtonesItem.getPosition();
                        if (position == -1) {
                            this.listener.onMediaPlay(null);
                        } else {
                            // A card tag's position points at a FileCardItem, whose file is sent
                            // to play.
                            this.listener.onMediaPlay(((FileCardItem) this.items.get(position)).getFile());
                        }
                    }
                    break;
                case R.id.retry:
                    // The error on the loading row is cleared before the listener retries.
                    showError(null);
                    this.listener.onRetry();
                    break;
                case R.id.share:
                    // Sharing also dismisses the tooltip for good.
                    hideTooltip();
                    this.listener.onShare();
                    break;
                case R.id.cancel:
                    this.listener.onCancel();
                    break;
                case R.id.download:
                    // For manga, both the download button and the preview open the latest chapter
                    // instead.
                    if (this.galleryFile.isManga()) {
                        this.listener.onChapterClick(this.galleryFile.latest_chapter);
                    } else {
                        this.listener.onDownload();
                    }
                    break;
                case R.id.video_media:
                    this.listener.onVideoMediaClick();
                    break;
                case R.id.gif_btn:
                    this.listener.onGifClick();
                    break;
                case R.id.preview:
                    if (this.galleryFile.isManga()) {
                        this.listener.onChapterClick(this.galleryFile.latest_chapter);
                    } else {
                        // The single preview always opens at image 0.
                        this.listener.onPreviewClick(0);
                    }
                    break;
            }
        }
    }

    @Override
    public final RingtonesItem getCurrentItem() {
        return this.currentRingtone;
    }

    /**
     * A static class, so it reaches the adapter only through its explicit field.
     */
    private static class GifBytesCallback implements Gif$Callback {
        final FileAdapter adapter;

        public GifBytesCallback(FileAdapter fileAdapter) {
            this.adapter = fileAdapter;
        }

        @Override
        public final void onBytesLoaded(byte[] bytes) {
            // The loading bar hides either way; null bytes show the gif button instead.
            this.adapter.loadingBar.setVisibility(View.GONE);
            if (bytes == null) {
                this.adapter.gifButton.setVisibility(View.VISIBLE);
                return;
            }
            this.adapter.gifView.setBytes(bytes);
            this.adapter.gifView.setVisibility(View.VISIBLE);
            // Start the GIF animation on its own thread
            this.adapter.gifView.startAnimation();
        }
    }
}
