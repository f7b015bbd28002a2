/*
 * Handles one load request per intent on the IntentService's worker thread. It reads the file
 * named in the intent with AudioCacheMap.readFrom, then replies with a LOADED broadcast that
 * carries the map, or with an ERROR broadcast. Both replies echo the filename, so the receiver can
 * tell which request they answer.
 */
package com.alrilio.newchristmassong2017;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a cache map file from the app's files folder and broadcasts it to AudioCacheService. A
 * file that does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService
{
    public static final String BROADCAST_LOADED = "com.alrilio.newchristmassong2017.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_ERROR = "com.alrilio.newchristmassong2017.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is treated like a missing filename.
        final String filename = intent!=null ? intent.getStringExtra(AudioCacheService.EXTRA_FILENAME) : null;

        // Without a name there is no file to open, and the ERROR reply carries the null or empty
        // filename just as it came.
        if (filename==null || filename.length()==0)
        {
            broadcast(BROADCAST_ERROR, filename, null);
            return;
        }

        final File file = new File(getFilesDir(), filename);

        if (!file.exists())
        {
            broadcast(BROADCAST_LOADED, filename, new AudioCacheMap());
            return;
        }

        DataInputStream in = null;
        try
        {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            AudioCacheMap map = AudioCacheMap.readFrom(in);
            broadcast(BROADCAST_LOADED, filename, map);
        }
        catch (IOException e)
        {
            // Read errors include a truncated file and an unknown status name, which readFrom
            // turns into an IOException; no partial map is sent.
            broadcast(BROADCAST_ERROR, filename, null);
        }
        finally
        {
            if (in!=null)
            {
                try
                {
                    // The reply has already gone out, so a failed close changes nothing.
                    in.close();
                }
                catch (IOException e)
                {
                    // nothing left to do
                }
            }
        }
    }

    private void broadcast(String action, String filename, AudioCacheMap map)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // Only LOADED replies carry a map; ERROR replies carry just the filename.
        if (map!=null)
        {
            intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, map);
        }
        sendBroadcast(intent);
    }
}
