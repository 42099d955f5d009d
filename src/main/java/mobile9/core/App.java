package mobile9.core;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.orm.SugarContext;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;

import mobile9.activity.MainActivity;
import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.GalleryFolder;
import mobile9.backend.model.GalleryFolderGroup;
import mobile9.backend.model.Item;
import mobile9.backend.model.SectionItem;
import mobile9.backend.model.TagResult;
import mobile9.common.Ad;
import mobile9.common.AudioPlayer;
import mobile9.common.Thumb;
import mobile9.util.ResourcesUtil;
import mobile9.util.Utils;

/**
 * The application: runs the static inits that no activity runs, and holds the shared Gson and
 * Picasso.
 */
public class App extends Application {
    private static Context context;
    private static Picasso imageLoader;
    /**
     * Lists of several kinds carry a "type" field that picks the class.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Item.class, new JsonDeserializer<Item>() {
                @Override
                public Item deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext ctx) throws JsonParseException {
                    switch (getType(json)) {
                        case "folder":
                            return ctx.deserialize(json, GalleryFolder.class);
                        case "collection":
                            return ctx.deserialize(json, GalleryCollection.class);
                        case "folder_group":
                            return ctx.deserialize(json, GalleryFolderGroup.class);
                        case "section":
                            return ctx.deserialize(json, SectionItem.class);
                        default:
                            return null;
                    }
                }
            })
            .registerTypeAdapter(mobile9.backend.model.Result.class, new JsonDeserializer<mobile9.backend.model.Result>() {
                @Override
                public mobile9.backend.model.Result deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext ctx) throws JsonParseException {
                    if (getType(json).equals("tag")) {
                        return ctx.deserialize(json, TagResult.class);
                    }
                    return new Gson().fromJson(json, mobile9.backend.model.Result.class);
                }
            })
            .create();

    private static String getType(JsonElement json) {
        JsonElement type = json.getAsJsonObject().get("type");
        return type != null && !type.isJsonNull() ? type.getAsString() : "";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        SugarContext.init(this);
        ResourcesUtil.init(this);
        Utils.init(this);
        Thumb.initDensity(this);
        AudioPlayer.init(this);
        Ad.initVungle(this);
        Http.init();
        imageLoader = new Picasso.Builder(this).downloader(new OkHttpDownloader(Http.client)).build();
    }

    public static Gson getGson() {
        return gson;
    }

    public static Picasso getImageLoader() {
        return imageLoader;
    }

    public static Context getAppContext() {
        return context;
    }

    /**
     * A fragment transaction failed after the state was saved: the app starts over.
     */
    public static void handleIllegalState() {
        restart();
    }

    /**
     * Starts MainActivity afresh in a new task.
     */
    public static void restart() {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Runs when MainActivity finishes for good: releases the ads and the audio player.
     */
    public static void cleanup() {
        Ad.release();
        AudioPlayer.release();
    }

    /**
     * Back on a page with an empty back stack goes home; the app is left from a root screen.
     */
    public static boolean isExitAllowed() {
        return false;
    }

    /**
     * True when the app was installed by Google Play.
     */
    public static boolean isStoreBuild() {
        return "com.android.vending".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
    }
}
