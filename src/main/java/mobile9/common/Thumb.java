/*
 * Builds the thumbnail and preview size values that are added to request query parameters,
 * choosing a width and height per content category from dimension resources and scaling them by
 * screen density. Each put method switches on a category string, reads one or two dimension pixel
 * sizes through ResourcesUtil, passes them through Utils.pxToDp and hands them to scaledSize,
 * whose formatted result is stored in the caller's map. Two static fields feed scaledSize:
 * density, set only by initDensity, and dataSavingMode, set by getDataSavingMode or
 * setDataSavingMode. initDensity must run first, since density defaults to 0 and every scaled size
 * would then round to 0.
 */
package mobile9.common;

import android.content.Context;

import com.mobile9.cronus.R;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.Map;

import mobile9.database.SettingsTable;
import mobile9.util.ResourcesUtil;
import mobile9.util.Utils;

public class Thumb {
    /**
     * Display density from initDensity; it stays 0 until then, which makes scaledSize multiply
     * every size by 0 on both paths.
     */
    private static float density;
    /**
     * Cached setting read by scaledSize, where only the value 1 selects the data saving path; it
     * is 0 until getDataSavingMode or setDataSavingMode runs, so the normal path is used before
     * either call.
     */
    private static int dataSavingMode;

    public static void initDensity(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Queries the settings row keyed data_saving_mode on every call and refreshes the cached field
     * as a side effect. With no row, both the result and the cache are -1, which scaledSize treats
     * like any value other than 1. A stored value that is not an integer makes Integer.valueOf
     * throw NumberFormatException after the cache has already been set to -1.
     */
    public static int getDataSavingMode() {
        SettingsTable dataSaving = Select.from(SettingsTable.class).where(Condition.prop("key").eq("data_saving_mode")).first();
        dataSavingMode = -1;
        if (dataSaving != null) {
            dataSavingMode = Integer.valueOf(dataSaving.getValue());
        }
        return dataSavingMode;
    }

    /**
     * Updates the existing settings row or creates one with the same key, then saves it. The cache
     * is assigned only after save returns, so if save throws, the cached mode keeps its old value.
     */
    public static void setDataSavingMode(int mode) {
        SettingsTable dataSaving = Select.from(SettingsTable.class).where(Condition.prop("key").eq("data_saving_mode")).first();
        if (dataSaving == null) {
            dataSaving = new SettingsTable();
            dataSaving.setKey("data_saving_mode");
        }
        dataSaving.setValue(String.valueOf(mode));
        dataSaving.save();
        dataSavingMode = mode;
    }

    /**
     * Sizes for overflow cards. category must not be null, because switching on a null String
     * throws NullPointerException; putCardThumbSizes maps null to its default case instead.
     */
    public static void putOverflowCardThumbSizes(String category, Map<String, String> queryParams) {
        switch (category) {
            case "apps_and_games":
                queryParams.put("", scaledSize(
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_card_app_thumb_size)),
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_card_app_thumb_size))));
                break;
            case "wallpapers":
            case "themes":
                queryParams.put("", scaledSize(
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_overflow_card_width)),
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_overflow_card_thumb_height))));
                break;
            case "music_and_videos":
                queryParams.put("", scaledSize(
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_overflow_card_thumb_land_width)),
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_overflow_card_thumb_land_height))));
                break;
            case "stickers":
            case "chat":
            case "quotes":
                queryParams.put("", scaledSize(
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_overflow_card_width)),
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_overflow_card_thumb_height))));
                break;
            // Square thumbnail: the overflow card width is used for both sides.
            case "watchface":
                queryParams.put("", scaledSize(
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_overflow_card_width)),
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_overflow_card_width))));
                break;
            // books has no case of its own and falls into default, which sends only a width. The
            // height of 0 stays 0 after scaling.
            case "books":
            default:
                queryParams.put("", scaledSize(
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_overflow_card_width)),
                        0));
        }
    }

    public static void putCardThumbSizes(String category, Map<String, String> queryParams) {
        // Mapping null to the empty string lets the switch reach default instead of throwing
        // NullPointerException.
        if (category == null) category = "";
        switch (category) {
            // App and game cards here use the square landscape app thumb size;
            // putCardThumbSizesAlt uses the plain app thumb size instead.
            case "apps":
            case "games":
                queryParams.put("", scaledSize(
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_card_app_land_thumb_size)),
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_card_app_land_thumb_size))));
                break;
            case "messages":
            case "icons":
            case "quotes":
            case "watchface":
            case "recipes":
                queryParams.put("", scaledSize(
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_card_width)),
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_card_width))));
                break;
            case "chat":
                queryParams.put("", scaledSize(
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_card_width)),
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_card_thumb_height))));
                break;
            case "themes":
                queryParams.put("", scaledSize(
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_card_width)),
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_card_thumb_height))));
                break;
            // Videos pair a dedicated video thumb width with the landscape card height.
            case "videos":
                queryParams.put("", scaledSize(
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_card_video_thumb_width)),
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_card_land_height))));
                break;
            case "wallpapers":
                queryParams.put("", scaledSize(
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_card_thumb_land_width)),
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_card_thumb_land_height))));
                break;
            case "live_wallpapers":
            case "ebooks":
            case "audiobooks":
            case "manga":
                queryParams.put("", scaledSize(
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_card_width)),
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_card_thumb_height))));
                break;
            case "fonts":
                queryParams.put("", scaledSize(
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_card_thumb_land_width)),
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_card_fonts_thumb_height))));
                break;
            // Unlisted categories, including the empty string that a null category becomes, get
            // the card width and a height of 0.
            default:
                queryParams.put("", scaledSize(
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_card_width)),
                        0));
        }
    }

    /**
     * Covers the same categories as putCardThumbSizes with different choices: apps and games use
     * the plain app thumb size, wallpapers join the card-width group, and videos take the
     * landscape thumb width and height that wallpapers use there. A null category throws
     * NullPointerException from the switch.
     */
    public static void putCardThumbSizesAlt(String category, Map<String, String> queryParams) {
        switch (category) {
            case "apps":
            case "games":
                queryParams.put("", scaledSize(
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_card_app_thumb_size)),
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_card_app_thumb_size))));
                break;
            case "messages":
            case "icons":
            case "quotes":
            case "watchface":
            case "recipes":
                queryParams.put("", scaledSize(
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_card_width)),
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_card_width))));
                break;
            case "chat":
                queryParams.put("", scaledSize(
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_card_width)),
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_card_thumb_height))));
                break;
            case "themes":
            case "wallpapers":
            case "live_wallpapers":
            case "ebooks":
            case "audiobooks":
            case "manga":
                queryParams.put("", scaledSize(
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_card_width)),
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_card_thumb_height))));
                break;
            case "videos":
                queryParams.put("", scaledSize(
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_card_thumb_land_width)),
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_card_thumb_land_height))));
                break;
            case "fonts":
                queryParams.put("", scaledSize(
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_card_thumb_land_width)),
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_card_fonts_thumb_height))));
                break;
            default:
                queryParams.put("", scaledSize(
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_card_width)),
                        0));
        }
    }

    /**
     * Wallpapers and videos span the screen_width dimension at preview height, and watch faces and
     * icons are square at preview height. The default sends a width of 0 with the preview height.
     */
    public static void putPreviewSizes(String category, Map<String, String> queryParams) {
        switch (category) {
            case "wallpapers":
            case "videos":
                queryParams.put("", scaledSize(
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.screen_width)),
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_preview_height))));
                break;
            case "watchface":
            case "icons":
                queryParams.put("", scaledSize(
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_preview_height)),
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_preview_height))));
                break;
            case "fonts":
                queryParams.put("", scaledSize(
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.screen_width)),
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_preview_fonts_height))));
                break;
            default:
                queryParams.put("", scaledSize(
                        0,
                        Utils.pxToDp(ResourcesUtil.getDimensionPixelSize(R.dimen.file_preview_height))));
        }
    }

    // Scales by the screen density, capped at 1x in data saving mode and at 2x otherwise.
    private static String scaledSize(int width, int height) {
        // Worked cases: density 3.0 gives 2 normally and 1 in data saving mode, so 100 becomes 200
        // or 100. Density 0.75 gives 0.75 on both paths, so 100 becomes 75.
        float multiplier = 1f;
        if (dataSavingMode == 1) {
            // Density below 1 is kept as the multiplier, so low-density screens are scaled down
            // rather than raised to 1x. At 1 or above, the multiplier stays 1.
            if (!(density >= 1)) {
                multiplier = density;
            }
        } else {
            if (density >= 2) {
                multiplier = 2;
            } else {
                multiplier = density;
            }
        }
        // Math.round on a float returns an int and rounds halves up: at density 1.5, a width of 45
        // becomes 67.5 and then 68.
        return String.format("",
                Math.round(width * multiplier),
                Math.round(height * multiplier));
    }

}
