/*
 * A started service that reports an app install once to a tracking endpoint. onStartCommand reads
 * a cookie, extra data and a debug flag from the intent, picks the endpoint, and asks
 * AdUtils.request to call back onload, which runs onInstall. onInstall checks a SharedPreferences
 * flag. If the flag is already set, it reports an error and stops. Otherwise an AsyncTask POSTs
 * device fields plus the extra data, sets the flag on HTTP 200, notifies the static listener, and
 * stops the service in onPostExecute.
 */
package com.torvito;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.torvito.info.AdUtils;
import com.torvito.info.DeviceInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class TorvitoAdTrackingService extends Service
{

    private static final boolean IS_TEST = false;
    /**
     * Static, so one listener serves every instance; the POST outcomes are delivered from the
     * AsyncTask's worker thread.
     */
    static Listener mListener;
    private static final String TRACK_URL = "https://www.tracking.example/track_install/?os=android";
    /**
     * Static and rewritten on each start, so the debug flag of the latest start decides the
     * endpoint that the worker reads.
     */
    static String mTrackUrl = TRACK_URL;
    private static final String TAG = "AdTracking";
    /**
     * Preference key; once it is true, later starts report an error instead of sending.
     */
    private static final String TRACK_KEY = "TORVITO_INSTALLED";
    private StringBuilder logger;
    String mCookie;
    String mExtraData;
    boolean mIsDebug;
    /**
     * Latest start id; stopSelf(id) stops the service only if no newer start has arrived since.
     */
    private int mStartId;

    public TorvitoAdTrackingService()
    {
    }

    public void appendLog(String s)
    {
        // Each call appends one line to this file, creating the file first if it is missing.
        File file = new File("sdcard/log.file");
        if (!file.exists())
        {
            try
            {
                file.createNewFile();
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        try
        {
            BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
            writer.append(s);
            writer.newLine();
            writer.close();
            return;
        }
        catch (IOException ioexception)
        {
            ioexception.printStackTrace();
        }
    }

    public IBinder onBind(Intent intent)
    {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    public void onCreate()
    {
        super.onCreate();
    }

    public int onStartCommand(Intent intent, int flags, int startId)
    {
        mStartId = startId;
        mExtraData = intent.getStringExtra("moolocker_data");
        mCookie = intent.getStringExtra("moolocker_cookie");
        mIsDebug = intent.getBooleanExtra("moolocker_debug", false);
        if (mIsDebug)
        {
            mTrackUrl = "https://www.staging.example/tracker/?act=track_install&os=android";
        } else
        {
            mTrackUrl = TRACK_URL;
        }
        (new AdUtils() {

            public void onload()
            {
                onInstall();
            }
        }).request(this);
        // If the process dies before stopSelf, the system restarts the service and redelivers this
        // same intent.
        return START_REDELIVER_INTENT;
    }

    final void onInstall()
    {
        final SharedPreferences pref = getSharedPreferences("TorvitoAdFile", MODE_PRIVATE);
        if (pref.getBoolean(TRACK_KEY, false))
        {
            if (mListener != null)
            {
                mListener.onTorvitoError("Before that already successfully get referral.");
            }
            close();
            return;
        } else
        {
            (new AsyncTask<String, String, String>() {

                protected String doInBackground(String params[])
                {
                    HttpURLConnection connection = null;
                    try
                    {
                        connection = (HttpURLConnection)new URL(TorvitoAdTrackingService.mTrackUrl).openConnection();
                        // Response caching is turned off only on API 21 and above.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        {
                            connection.setUseCaches(false);
                        }
                        connection.setRequestProperty("Cookie", mCookie);
                        connection.setConnectTimeout(10000);
                        connection.setDoOutput(true);
                        connection.setRequestMethod("POST");
                        OutputStream outputStream = connection.getOutputStream();
                        BufferedWriter bufferedwriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                        DeviceInfo deviceInfo = AdUtils.getDeviceInfo();
                        StringBuilder builder = new StringBuilder();
                        // The field strings are joined as they come, with no encoding added here.
                        String fields[] = deviceInfo.toArray("track");
                        // Join the device fields as a form body
                        if (fields != null)
                        {
                            // k counts the fields already appended so "&" goes only between them,
                            // e.g. ["a=1","b=2"] becomes "a=1&b=2".
                            int k = 0;
                            int j = fields.length;
                            int i = 0;
                            while (i < j) 
                            {
                                String field = fields[i];
                                int l = k + 1;
                                if (k > 0)
                                {
                                    builder.append("&");
                                }
                                builder.append(field);
                                i++;
                                k = l;
                            }
                        }
                        // The extra data always follows one more "&". With no fields the body
                        // starts with "&", and a null extra appears as the text "null".
                        String body = (new StringBuilder(String.valueOf(builder.toString()))).append("&").append(mExtraData).toString();
                        Log.d(TAG, (new StringBuilder("isDebug:")).append(mIsDebug).toString());
                        if (mIsDebug)
                        {
                            Log.d(TAG, (new StringBuilder("url:")).append(TorvitoAdTrackingService.mTrackUrl).toString());
                            Log.d(TAG, builder.toString());
                            appendLog(body);
                        }
                        bufferedwriter.write(body);
                        bufferedwriter.flush();
                        bufferedwriter.close();
                        outputStream.close();
                        // getOutputStream has already opened the connection, so this call does not
                        // reconnect.
                        connection.connect();
                        // Only exactly 200 marks the install as tracked; any other code takes the
                        // error path and leaves the flag unset.
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                        {
                            Log.d(TAG, builder.toString());
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putBoolean(TRACK_KEY, true);
                            // commit writes synchronously, which is acceptable here because this
                            // runs on the worker thread.
                            editor.commit();
                            if (TorvitoAdTrackingService.mListener != null)
                            {
                                TorvitoAdTrackingService.mListener.onTorvitoComplete("Referral success");
                            }
                        } else
                        {
                            if (TorvitoAdTrackingService.mListener != null)
                            {
                                // getResponseCode is called again and reports the same code as the
                                // check above.
                                TorvitoAdTrackingService.mListener.onTorvitoError((new StringBuilder("Connection problem:")).append(connection.getResponseCode()).toString());
                            }
                        }
                    }
                    catch (Exception exception)
                    {
                        exception.printStackTrace();
                        if (TorvitoAdTrackingService.mListener != null)
                        {
                            TorvitoAdTrackingService.mListener.onTorvitoError(exception.getMessage());
                        }
                    }
                    finally
                    {
                        if (connection != null)
                        {
                            // Runs on success, on error and on exception, releasing the
                            // connection.
                            connection.disconnect();
                        }
                    }
                    return null;
                }

                public void onPostExecute(String s)
                {
                    // Runs on the main thread after every attempt, whatever its outcome, so each
                    // attempt ends by stopping the service.
                    close();
                }
            }).execute(new String[0]);
            return;
        }
    }

    public static void setServiceListener(Listener listener)
    {
        mListener = listener;
    }

    public void close()
    {
        stopSelf(mStartId);
    }


    public interface Listener
    {

        void onTorvitoComplete(String s);

        void onTorvitoError(String s);
    }

}
