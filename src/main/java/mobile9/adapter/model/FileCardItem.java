/*
 * Maps a file's family to one of twelve card view types, and from a type to its layout, overflow
 * layout, grid span and pixel size, then fills a card holder from the wrapped File. There are two
 * mappings, section and gallery; each adds a few overrides before falling back to the shared
 * family table in getCardType. Spans count columns of a six-column grid, so a span of 2, 3 or 6
 * means three, two or one card per row. Instance methods take the file's card family when set,
 * otherwise its own family id, and defer to the static forms.
 */
package mobile9.adapter.model;

import android.view.View;
import android.view.ViewGroup;

import com.mobile9.cronus.R;

import mobile9.backend.model.File;
import mobile9.common.Premium;
import mobile9.core.App;
import mobile9.util.ResourcesUtil;
import mobile9.util.Utils;

/**
 * A model of the row item.
 */
public class FileCardItem {
    /**
     * View type ids; each needs a case in getLayout, since isMatchingViewType treats a layout of 0
     * as not a card type.
     */
    public static final int CARD_APP = 100;
    public static final int CARD_APP_LAND = 101;
    public static final int CARD_TORVITO = 102;
    public static final int THUMB = 104;
    public static final int THUMB_LAND = 105;
    public static final int THUMB_SQUARE = 106;
    public static final int CARD_FONTS = 107;
    public static final int CARD_SQUARE = 108;
    public static final int CARD = 109;
    public static final int CARD_AUDIO = 110;
    public static final int CARD_VIDEO_LAND = 111;
    public static final int CARD_VIDEO = 112;

    /**
     * Column count of the grid; every span below divides it evenly.
     */
    public static final int ITEMS_PER_ROW = 6;

    // grid span of a card for 3, 2 or 1 items per row
    public static int SPAN_3_PER_ROW = ITEMS_PER_ROW / 3;
    /**
     * With six columns these are 2, 3 and 6. They are not final, and getItemPerRow matches spans
     * by equality against them, so they must stay distinct for the mapping back to items per row
     * to work.
     */
    public static int SPAN_2_PER_ROW = ITEMS_PER_ROW / 2;
    public static int SPAN_1_PER_ROW = ITEMS_PER_ROW;

    /**
     * Items-per-row counts that getItemPerRow returns for the three span values; 3 is also what
     * getMaxItemPerRow reports.
     */
    private static int ITEM_3_PER_ROW = 3;
    private static int ITEM_2_PER_ROW = 2;
    private static int ITEM_1_PER_ROW = 1;

    /**
     * Family id that selects the torvito card in getCardType.
     */
    public static final String TORVITO = "torvito";

    /**
     * The bound file; every binding and family lookup reads it, so it must be non-null.
     */
    private File mFile;
    /**
     * Set through setExpandHeight and read only by the CARD_APP branch of bindViewHolder, where
     * true makes the card match its parent's height instead of wrapping its content.
     */
    private boolean mExpandHeight;

    public FileCardItem(File file) {
        mFile = file;
    }

    /**
     * Convenience method for getItemPerRow
     * @param cardFamily family id of the card
     * @return The number of items in this row for the given cardFamily.
     */
    public static int getSectionItemPerRow(String cardFamily) {
        // Goes family, section card type, span, items per row: "apps" gives CARD_APP, span 2, and
        // 3 items. "torvito" gives CARD_TORVITO, whose span is 0, so the result is 0.
        return getItemPerRow(getSectionSpanSize(cardFamily));
    }

    /**
     * Three items, the count for span 2, is the most any span here yields.
     */
    public static int getMaxItemPerRow() {
        return ITEM_3_PER_ROW;
    }

    /**
     * Checks if the view type is one of the cards in this class.
     */
    public static boolean isMatchingViewType(int viewType) {
        // Relies on getLayout returning 0 for any unlisted type, so 0 itself and any unknown id
        // give false.
        return getLayout(viewType) != 0;
    }

    public static int getLayout(int cardType) {
        // Each card type has its own layout resource; 0 marks an unknown type.
        switch (cardType) {
            case CARD_APP:
                return R.layout.file_card_app;
            case CARD_APP_LAND:
                return R.layout.file_card_app_land;
            case CARD_TORVITO:
                return R.layout.file_card_torvito;
            case THUMB:
                return R.layout.file_thumb;
            case THUMB_LAND:
                return R.layout.file_thumb_land;
            case THUMB_SQUARE:
                return R.layout.file_thumb_square;
            case CARD_FONTS:
                return R.layout.file_card_fonts;
            case CARD_SQUARE:
                return R.layout.file_card_square;
            case CARD:
                return R.layout.file_card;
            case CARD_AUDIO:
                return R.layout.file_card_audio;
            case CARD_VIDEO_LAND:
                return R.layout.file_card_video_land;
            case CARD_VIDEO:
                return R.layout.file_card_video;
            default:
                return 0;
        }
    }

    /**
     * Returns the overflow layout of a card type.
     * @return If non-existant, returns the card's normal layout
     */
    public static int getOverflowLayout(int cardType) {
        // Types without a dedicated overflow layout fall back to getLayout, so an unknown type
        // still yields 0.
        switch (cardType) {
            case CARD_APP:
                return R.layout.file_overflow_card_app;
            case CARD_APP_LAND:
            case CARD_AUDIO:
            case CARD_VIDEO_LAND:
            case THUMB_LAND:
                // these have no own overflow layout
                return getLayout(cardType);
            case CARD_TORVITO:
                return R.layout.file_overflow_card_torvito;
            case THUMB:
                return R.layout.file_overflow_thumb;
            case THUMB_SQUARE:
                return R.layout.file_overflow_thumb_square;
            case CARD_FONTS:
                return R.layout.file_overflow_card_fonts;
            case CARD_SQUARE:
                return R.layout.file_overflow_card_square;
            case CARD:
                return R.layout.file_overflow_card;
            case CARD_VIDEO:
                return R.layout.file_overflow_card_video;
            default:
                return getLayout(cardType);
        }
    }

    /**
     * Section mapping: apps and games become app cards, wallpapers thumbnails and videos video
     * cards; any other family uses the shared table. A null family throws NullPointerException,
     * because a switch on a String dereferences it.
     */
    public static int getSectionCardType(String family) {
        switch (family) {
            case "apps":
            case "games":
                return CARD_APP;
            case "wallpapers":
                return THUMB;
            case "videos":
                return CARD_VIDEO;
            default:
                return getCardType(family);
        }
    }

    /**
     * Shared family table for both mappings; an unknown family yields 0, which has no layout, span
     * or size. For example "manga" gives CARD and "ringtones" gives CARD_AUDIO.
     */
    private static int getCardType(String family) {
        switch (family) {
            case "themes":
            case "wallpapers":
            case "live_wallpapers":
                return THUMB;
            case "watchface":
                return THUMB_SQUARE;
            case "icons":
            case "status":
            case "messages":
            case "quotes":
            case "recipes":
                return CARD_SQUARE;
            case "stickers":
            case "chat":
            case "ebooks":
            case "audiobooks":
            case "manga":
                return CARD;
            case "ringtones":
            case "notifications":
                return CARD_AUDIO;
            case "fonts":
                return CARD_FONTS;
            case TORVITO:
                return CARD_TORVITO;
            default:
                return 0;
        }
    }

    /**
     * Gallery mapping: wallpapers, apps, games and videos get landscape variants instead.
     * THUMB_LAND spans 3 columns (two per row), while CARD_APP_LAND and CARD_VIDEO_LAND span all
     * 6.
     */
    public static int getGalleryCardType(String family) {
        switch (family) {
            case "wallpapers":
                return THUMB_LAND;
            case "apps":
            case "games":
                return CARD_APP_LAND;
            case "videos":
                return CARD_VIDEO_LAND;
            default:
                return getCardType(family);
        }
    }

    /**
     * Height in pixels of an overflow card for the family's section type; section types with no
     * case here, such as CARD_AUDIO for ringtones, and unknown families give 0.
     */
    public static int getOverflowCardHeight(String family) {
        int heightId = 0;
        switch (getSectionCardType(family)) {
            case THUMB:
                heightId = R.dimen.file_overflow_card_thumb_height;
                break;
            case THUMB_SQUARE:
                // Square thumbnails reuse the overflow card width as their height.
                heightId = R.dimen.file_overflow_card_width;
                break;
            case CARD_APP:
                heightId = R.dimen.file_overflow_card_app_height;
                break;
            case CARD_TORVITO:
                heightId = R.dimen.file_overflow_card_torvito_height;
                break;
            case CARD:
                heightId = R.dimen.file_overflow_card_height;
                break;
            case CARD_FONTS:
                heightId = R.dimen.file_card_fonts_height;
                break;
            case CARD_SQUARE:
                heightId = R.dimen.file_overflow_card_square_height;
                break;
            case CARD_VIDEO:
                heightId = R.dimen.file_overflow_card_video_height;
                break;
            case THUMB_LAND:
                heightId = R.dimen.file_card_thumb_land_height;
                break;
        }

        // Adds Utils.dpToPx(4) to the dimension only when one was found: for example, a 200px
        // dimension and a dpToPx(4) of 8 give 208, while a missing dimension gives 0, not 8.
        return heightId != 0 ? ResourcesUtil.getDimensionPixelSize(heightId) + Utils.dpToPx(4) : 0;
    }

    /**
     * Overflow card width in pixels, with no extra padding; 0 for CARD_AUDIO and unknown families.
     */
    public static int getOverflowCardWidth(String family) {
        int widthId = 0;
        // Most section types share the overflow card width; CARD_VIDEO uses the landscape
        // thumbnail width instead.
        switch (getSectionCardType(family)) {
            case THUMB:
            case THUMB_SQUARE:
            case CARD_APP:
            case CARD_TORVITO:
            case CARD:
            case CARD_FONTS:
            case CARD_SQUARE:
                widthId = R.dimen.file_overflow_card_width;
                break;
            case THUMB_LAND:
            case CARD_VIDEO:
                widthId = R.dimen.file_overflow_card_thumb_land_width;
                break;
        }

        return widthId != 0 ? ResourcesUtil.getDimensionPixelSize(widthId) : 0;
    }

    /**
     * Section span for a family; CARD_TORVITO and unknown families give 0.
     */
    private static int getSectionSpanSize(String family) {
        return getSpanSize(getSectionCardType(family));
    }

    /**
     * Gallery span for a family: for example "wallpapers" maps to THUMB_LAND and span 3, two per
     * row.
     */
    public static int getGallerySpanSize(String family) {
        return getSpanSize(getGalleryCardType(family));
    }

    /**
     * Span per card type: 2 for three per row, 3 for two per row, 6 for one per row. CARD_TORVITO
     * and unknown types get 0.
     */
    private static int getSpanSize(int cardType) {
        switch (cardType) {
            case THUMB:
            case THUMB_SQUARE:
            case CARD_APP:
            case CARD_SQUARE:
            case CARD:
                return SPAN_3_PER_ROW;
            case THUMB_LAND:
            case CARD_VIDEO:
            case CARD_FONTS:
                return SPAN_2_PER_ROW;
            case CARD_APP_LAND:
            case CARD_AUDIO:
            case CARD_VIDEO_LAND:
                return SPAN_1_PER_ROW;
            default:
                return 0;
        }
    }

    /**
     * Inverts getSpanSize's values: span 2 gives 3 items, 3 gives 2, 6 gives 1, and anything else,
     * including 0, gives 0.
     */
    private static int getItemPerRow(int spanSize) {
        if (spanSize == SPAN_3_PER_ROW) {
            return ITEM_3_PER_ROW;
        } else if (spanSize == SPAN_2_PER_ROW) {
            return ITEM_2_PER_ROW;
        } else if (spanSize == SPAN_1_PER_ROW) {
            return ITEM_1_PER_ROW;
        }
        return 0;
    }

    public File getFile() {
        return mFile;
    }

    public String getFamilyId() {
        // Card family, when set, overrides the file's own family id, the same rule every instance
        // lookup below applies.
        return mFile.cardFamily != null ? mFile.cardFamily : mFile.getFamilyId();
    }

    /**
     * Fills the holder for the given card type, which must match the layout the holder came from;
     * each field is null-checked because one holder class serves every layout. After the
     * type-specific part, the premium badge and overlay are set and the tap target is tagged with
     * the position.
     */
    public void bindViewHolder(FileCardItem$ViewHolder holder, int position, int cardType) {
        // A null or empty thumb URL counts as no thumbnail; each branch then sets its image view
        // to transparent so no earlier image stays visible.
        boolean hasThumb = mFile.thumb != null && !mFile.thumb.isEmpty();
        switch (cardType) {
            case CARD:
                String family = mFile.getFamilyId();
                if (mFile.cardFamily != null) {
                    family = mFile.cardFamily;
                }

                if (holder.thumb != null) {
                    if (hasThumb) {
                        App.getImageLoader().load(mFile.thumb).into(holder.thumb, null);
                    } else {
                        holder.thumb.setImageResource(android.R.color.transparent);
                    }
                }

                if (holder.audio != null) {
                    // The audio marker shows only for audiobooks and is removed from the layout
                    // otherwise.
                    holder.audio.setVisibility(family.equals("audiobooks") ? View.VISIBLE : View.GONE);
                }

                if (holder.name != null) {
                    holder.name.setText(mFile.name);
                }

                if (holder.folder != null) {
                    // Manga cards show the latest chapter name in place of the folder.
                    if (family.equals("manga")) {
                        holder.folder.setText(mFile.latest_chapter.name);
                    } else {
                        holder.folder.setText(mFile.folder);
                    }
                }
                break;
            case CARD_APP:
                if (holder.icon != null) {
                    if (hasThumb) {
                        App.getImageLoader().load(mFile.thumb).into(holder.icon, null);
                    } else {
                        holder.icon.setImageResource(android.R.color.transparent);
                    }
                }

                if (holder.noIcon != null) {
                    // The no-icon placeholder shows exactly when there is no thumbnail.
                    holder.noIcon.setVisibility(hasThumb ? View.GONE : View.VISIBLE);
                }

                if (holder.name != null) {
                    holder.name.setText(mFile.name);
                }

                if (holder.size != null) {
                    holder.size.setText(mFile.getSize());
                }

                if (holder.card != null) {
                    holder.card.getLayoutParams().height = mExpandHeight ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                break;
            case CARD_APP_LAND:
                if (holder.icon != null) {
                    if (hasThumb) {
                        App.getImageLoader().load(mFile.thumb).into(holder.icon, null);
                    } else {
                        holder.icon.setImageResource(android.R.color.transparent);
                    }
                }

                if (holder.noIcon != null) {
                    holder.noIcon.setVisibility(hasThumb ? View.GONE : View.VISIBLE);
                }

                if (holder.name != null) {
                    holder.name.setText(mFile.name);
                }

                if (holder.folder != null) {
                    // An empty folder removes the folder row; otherwise the text is set and the
                    // row shown again.
                    if (mFile.folder.isEmpty()) {
                        holder.folder.setVisibility(View.GONE);
                    } else {
                        holder.folder.setText(mFile.folder);
                        holder.folder.setVisibility(View.VISIBLE);
                    }
                }

                if (holder.size != null) {
                    holder.size.setText(mFile.getSize());
                }

                if (holder.price != null) {
                    // A price of "free" becomes the localized free string in upper case; any other
                    // price is shown as given.
                    holder.price.setText(mFile.price.equals("free") ? ResourcesUtil.getString(R.string.free).toUpperCase() : mFile.price);
                }
                break;
            case CARD_TORVITO:
                if (holder.icon != null) {
                    if (hasThumb) {
                        App.getImageLoader().load(mFile.thumb).into(holder.icon, null);
                    } else {
                        holder.icon.setImageResource(android.R.color.transparent);
                    }
                }

                if (holder.name != null) {
                    holder.name.setText(mFile.name);
                }

                if (holder.folder != null) {
                    holder.folder.setText(mFile.folder);
                }

                if (holder.price != null) {
                    holder.price.setText(mFile.price.equals("free") ? ResourcesUtil.getString(R.string.free).toUpperCase() : mFile.price);
                }
                break;
            case CARD_FONTS:
                if (holder.thumb != null) {
                    if (hasThumb) {
                        App.getImageLoader().load(mFile.thumb).into(holder.thumb, null);
                    } else {
                        holder.thumb.setImageResource(android.R.color.transparent);
                    }
                }

                if (holder.name != null) {
                    holder.name.setText(mFile.name);
                }
                break;
            case CARD_SQUARE:
                if (holder.thumb != null) {
                    if (hasThumb) {
                        App.getImageLoader().load(mFile.thumb).into(holder.thumb, null);
                    } else {
                        holder.thumb.setImageResource(android.R.color.transparent);
                    }
                }

                if (holder.name != null) {
                    holder.name.setText(mFile.name);
                }

                if (holder.folder != null) {
                    holder.folder.setText(mFile.folder);
                }

                if (holder.media != null) {
                    // The media view shows only for files whose category is video; INVISIBLE,
                    // unlike GONE, keeps its space in the layout.
                    if (mFile.getFamilyCategoryId().equals("video")) {
                        holder.media.setVisibility(View.VISIBLE);
                    } else {
                        holder.media.setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case CARD_AUDIO:
                if (holder.name != null) {
                    holder.name.setText(mFile.name);
                }

                if (holder.folder != null) {
                    holder.folder.setText(mFile.folder);
                }

                if (holder.duration != null) {
                    holder.duration.setText(mFile.getDuration());
                }
                break;
            case CARD_VIDEO:
                if (holder.thumb != null) {
                    if (hasThumb) {
                        App.getImageLoader().load(mFile.thumb).into(holder.thumb, null);
                    } else {
                        holder.thumb.setImageResource(android.R.color.transparent);
                    }
                }

                if (holder.name != null) {
                    holder.name.setText(mFile.name);
                }
                break;
            case CARD_VIDEO_LAND:
                if (holder.thumb != null) {
                    if (hasThumb) {
                        App.getImageLoader().load(mFile.thumb).into(holder.thumb, null);
                    } else {
                        holder.thumb.setImageResource(android.R.color.transparent);
                    }
                }

                if (holder.name != null) {
                    holder.name.setText(mFile.name);
                }

                if (holder.folder != null) {
                    // A null folder is accepted here and hides the row just like an empty one.
                    if (mFile.folder == null || mFile.folder.isEmpty()) {
                        holder.folder.setVisibility(View.GONE);
                    } else {
                        holder.folder.setText(mFile.folder);
                        holder.folder.setVisibility(View.VISIBLE);
                    }
                }

                if (holder.size != null) {
                    holder.size.setText(mFile.getSize());
                }
                break;
            case THUMB:
            // Thumbnail-only types bind just the image.
            case THUMB_LAND:
            case THUMB_SQUARE:
                if (holder.thumb != null) {
                    if (hasThumb) {
                        App.getImageLoader().load(mFile.thumb).into(holder.thumb, null);
                    } else {
                        holder.thumb.setImageResource(android.R.color.transparent);
                    }
                }
                break;
        }

        // Files that are neither ff nor of kind premium hide both overlay and badge. Otherwise the
        // badge shows, and the overlay shows only for ff files while Premium.isLocked() is true; a
        // premium-kind file that is not ff gets the badge with no overlay.
        if (!mFile.ff && !mFile.kind.equals("premium")) {
            if (holder.overlay != null) {
                holder.overlay.setVisibility(View.GONE);
            }

            if (holder.premium != null) {
                holder.premium.setVisibility(View.GONE);
            }
        } else {
            if (holder.overlay != null) {
                holder.overlay.setVisibility(mFile.ff && Premium.isLocked() ? View.VISIBLE : View.GONE);
            }
            holder.premium.setVisibility(View.VISIBLE);
        }

        if (holder.tapView != null) {
            // The tap target carries the position passed in as its tag.
            holder.tapView.setTag(position);
        }
    }

    /**
     * Torvito files always use the torvito card, whatever their family. Otherwise the card family
     * overrides the file's family.
     */
    public int getSectionCardType() {
        if (mFile.isTorvito()) {
            return CARD_TORVITO;
        }

        String family = mFile.getFamilyId();
        if (mFile.cardFamily != null) {
            family = mFile.cardFamily;
        }

        return getSectionCardType(family);
    }

    /**
     * No torvito check is made here, so a torvito file maps by family alone.
     */
    public int getGalleryCardType() {
        String family = mFile.getFamilyId();
        if (mFile.cardFamily != null) {
            family = mFile.cardFamily;
        }

        return getGalleryCardType(family);
    }

    /**
     * There is no torvito check here, so the span follows the family alone, and the "torvito"
     * family itself gives span 0.
     */
    public int getSectionSpanSize() {
        String family = mFile.getFamilyId();
        if (mFile.cardFamily != null) {
            family = mFile.cardFamily;
        }

        return getSectionSpanSize(family);
    }

    /**
     * Span in the gallery grid by family; for example an apps file maps to CARD_APP_LAND and spans
     * all 6 columns, one per row.
     */
    public int getGallerySpanSize() {
        String family = mFile.getFamilyId();
        if (mFile.cardFamily != null) {
            family = mFile.cardFamily;
        }

        return getGallerySpanSize(family);
    }

    /**
     * Affects only CARD_APP cards, and only from the next bindViewHolder call.
     */
    public void setExpandHeight(boolean expandHeight) {
        mExpandHeight = expandHeight;
    }
}
