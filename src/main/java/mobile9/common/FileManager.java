package mobile9.common;

import android.content.Context;
import android.os.Environment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import mobile9.backend.model.File;
import mobile9.core.App;

/**
 * Where downloads live: one folder per family under external storage's mobile9 folder (the app's
 * own storage when none is mounted), where other apps can read them. Packages of several files
 * (stickers, icons, audiobooks, chat, manga) get a folder of their own, where they are unzipped.
 */
public class FileManager {

    public static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static java.io.File getStorageDir() {
        java.io.File base = hasExternalStorage() ? Environment.getExternalStorageDirectory() : App.getAppContext().getFilesDir();
        return new java.io.File(base, "mobile9");
    }

    public static void prepareFamilies(Context context, Set<String> families) {
        for (String family : families) {
            new java.io.File(getStorageDir(), family).mkdirs();
        }
    }

    public static boolean isPackage(File file) {
        switch (file.getFamilyId()) {
            case "stickers":
            case "icons":
            case "audiobooks":
            case "chat":
            case "manga":
                return true;
            default:
                return false;
        }
    }

    /**
     * The downloaded file, e.g. wallpapers/123.jpg or stickers/456/456.zip.
     */
    public static java.io.File getLocalFile(File file) {
        java.io.File dir = new java.io.File(getStorageDir(), file.getFamilyId());
        String fileId = file.getFileId();
        if (isPackage(file)) {
            dir = new java.io.File(dir, fileId);
        }
        String name = file.ext != null && !file.ext.isEmpty() ? fileId + "." + file.ext : fileId;
        return new java.io.File(dir, name);
    }

    /**
     * The files on disk for the file: a package's whole folder, else the file when it exists.
     */
    public static List<java.io.File> getFiles(File file) {
        List<java.io.File> files = new ArrayList<>();
        java.io.File localFile = getLocalFile(file);
        if (isPackage(file)) {
            addFiles(localFile.getParentFile(), files);
        } else if (localFile.exists()) {
            files.add(localFile);
        }
        return files;
    }

    /**
     * Paths of the unzipped files of a package in name order, at most the count that was unzipped.
     */
    public static List<String> getUnzippedFilePaths(File file, int unzippedFiles) {
        List<String> paths = new ArrayList<>();
        for (java.io.File f : getFiles(file)) {
            paths.add(f.getAbsolutePath());
        }
        Collections.sort(paths);
        return paths.size() > unzippedFiles ? paths.subList(0, Math.max(unzippedFiles, 0)) : paths;
    }

    private static void addFiles(java.io.File dir, List<java.io.File> files) {
        java.io.File[] children = dir.listFiles();
        if (children != null) {
            for (java.io.File child : children) {
                if (child.isDirectory()) {
                    addFiles(child, files);
                } else {
                    files.add(child);
                }
            }
        }
    }
}
