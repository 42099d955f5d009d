/*
 * Loads request records that were saved as files in a fixed folder inside the app's private files
 * directory. b(Context) creates the folder when it is missing. Otherwise it parses every file in
 * it through the private a(File) into a b object tagged with the file's name. a() returns one
 * shared instance that holds no state.
 */
package com.appsflyer.cache;

import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class a
{

    private static a a = new a();

    private a()
    {
    }

    public static a a()
    {
        return a;
    }

    public static File a(Context context)
    {
        // The folder is getFilesDir()/AFRequestCache.
        return new File(context.getFilesDir(), "AFRequestCache");
    }

    public static List<b> b(Context context)
    {
        List<b> requests = new ArrayList<b>();
        try
        {
            File directory = a(context);
            if (!directory.exists())
            {
                // A folder that has only just been created has nothing to read, so the list comes
                // back empty.
                directory.mkdir();
            } else
            {
                File files[] = directory.listFiles();
                int j = files.length;
                int i = 0;
                while (i < j) 
                {
                    File file = files[i];
                    Log.i(AppsFlyerLib.c, (new StringBuilder("Found cached request")).append(file.getName()).toString());
                    // a(File) returns null for an unreadable file, so the list can hold null
                    // entries.
                    requests.add(a(file));
                    i++;
                }
            }
        }
        catch (Exception exception)
        {
            // Any exception ends the scan, and the entries gathered so far are still returned.
            Log.i(AppsFlyerLib.c, "Could not cache request");
        }
        return requests;
    }

    // Reads one cached request file; returns null when it cannot be read
    private static b a(File file)
    {
        FileReader reader = null;
        b request;
        try
        {
            reader = new FileReader(file);
            // The buffer length comes from the file length in bytes, and only a single read call
            // fills it.
            char chars[] = new char[(int)file.length()];
            reader.read(chars);
            request = new b(chars);
            // The file name is kept in d so each parsed request can be tied back to its file.
            request.d = file.getName();
        }
        catch (Exception exception)
        {
            return null;
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException ioexception) { }
            }
        }
        return request;
    }
}
