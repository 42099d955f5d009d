/*
 * Extracts a zip archive into the directory that holds it and reports which files and directories
 * were written. unzip resolves the local file through FileManager.getLocalFile, streams each entry
 * through a ZipInputStream, drops entries that isWithinDirectory rejects, and returns a Result
 * wrapping an UnzipResult with the written paths. The archive is deleted after every attempt,
 * whether or not extraction succeeded.
 */
package mobile9.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import mobile9.core.Error;
import mobile9.core.Result;

public class Unzip {
    private static final String separator = File.separator;

    // Extracts the archive next to itself and deletes the archive afterwards.
    public static Result unzip(final mobile9.backend.model.File file) {
        Error error = null;
        final java.io.File zipFile = FileManager.getLocalFile(file);
        // Entries are written relative to the archive's own parent directory.
        String location = zipFile.getParent();

        List<String> files = new ArrayList<String>();
        List<String> directories = new ArrayList<String>();
        FileInputStream fileInputStream = null;

        // A missing archive is ignored here: the null stream skips extraction and leaves files
        // empty, so the Result carries Error.CUSTOM.
        try {
            fileInputStream = new FileInputStream(zipFile);
        }
        catch (FileNotFoundException e) {
        }

        int size;
        // One 2048-byte buffer is reused for every entry and also sets the output buffer size.
        byte[] buffer = new byte[2048];
        ZipInputStream zipInputStream = null;

        if (fileInputStream != null) {
            zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream));
            ZipEntry zipEntry;

            while (true) {
                try {
                    // A failure reading the next entry sets Error.DATA and stops the loop, keeping
                    // whatever was already extracted.
                    zipEntry = zipInputStream.getNextEntry();
                }
                catch (IOException e) {
                    error = Error.DATA;
                    break;
                }
                if (zipEntry == null) {
                    break;
                }

                String filePath = location + separator + zipEntry.getName();
                // Entries such as ../x that resolve outside location are skipped and appear in
                // neither list.
                if (!isWithinDirectory(location, filePath)) {
                    continue;
                }
                if (zipEntry.isDirectory()) {
                    java.io.File unzipFile = new java.io.File(filePath);
                    if (!unzipFile.isDirectory()) {
                        unzipFile.mkdirs();
                    }
                    // Inserting at index 0 keeps directories in reverse order of appearance:
                    // entries a/ then a/b/ put the a/b/ path first.
                    directories.add(0, filePath);
                }
                else {
                    try {
                        java.io.File unzipFile = new java.io.File(filePath);
                        // Parent folders are created here because an archive need not contain a
                        // directory entry for every file's folder.
                        unzipFile.getParentFile().mkdirs();

                        FileOutputStream fileOutputStream = new FileOutputStream(filePath);
                        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, buffer.length);

                        try {
                            while ((size = zipInputStream.read(buffer, 0, buffer.length)) != -1) {
                                bufferedOutputStream.write(buffer, 0, size);
                            }

                            bufferedOutputStream.flush();
                        }
                        finally {
                            bufferedOutputStream.close();
                        }
                        files.add(filePath);

                    }
                    catch (IOException e) {
                        // A failed file records Error.DATA and is left out of files, but the loop
                        // continues with the next entry.
                        error = Error.DATA;
                    }
                }
            }
        }

        if (zipInputStream != null) {
            try {
                zipInputStream.close();
            } catch (IOException ex) {
            }
        }

        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (IOException ex) {
            }
        }

        // This runs even after a failure, so the archive cannot be extracted again from disk.
        zipFile.delete();

        UnzipResult unzipResult = new UnzipResult();
        unzipResult.files = files;
        unzipResult.directories = directories;
        // When no file was extracted, the result is Error.CUSTOM even if error is null. Otherwise
        // error is null on full success or Error.DATA after a partial failure.
        return new Result(files.isEmpty() ? Error.CUSTOM : error, unzipResult);
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links. It requires a
     * separator after the base, so /data/ab is not accepted for the base /data/a. An IOException
     * while resolving either path rejects the entry.
     */
    private static boolean isWithinDirectory(String location, String filePath) {
        try {
            String base = new java.io.File(String.valueOf(location)).getCanonicalPath();
            String target = new java.io.File(filePath).getCanonicalPath();
            return target.equals(base) || target.startsWith(base.endsWith(separator) ? base : base + separator);
        }
        catch (IOException e) {
            return false;
        }
    }

    public static class UnzipResult {
        public List<String> files;
        public List<String> directories;
    }
}
