/*
 * Handles each save request on the IntentService's worker thread. It takes the filename and the
 * parcelled AudioCacheMap from the intent, writes the map with writeTo, and replies SAVED or
 * ERROR, echoing the filename.
 */
package com.alrilio.newchristmassong2017;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map it is given to a file in the app's files folder and tells
 * AudioCacheService the outcome. The map goes to a temporary file first, so a failed save leaves
 * the previous file whole.
 */
public class AudioCacheSaver extends IntentService
{
    public static final String BROADCAST_SAVED = "com.alrilio.newchristmassong2017.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.alrilio.newchristmassong2017.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String filename = intent!=null ? intent.getStringExtra(AudioCacheService.EXTRA_FILENAME) : null;
        final AudioCacheMap map = intent!=null ? (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE) : null;

        // A request without a name or without a map writes nothing and is answered with ERROR.
        if (filename==null || filename.length()==0 || map==null)
        {
            broadcast(BROADCAST_ERROR, filename);
            return;
        }

        final File file = new File(getFilesDir(), filename);
        final File temp = new File(getFilesDir(), filename + ".tmp");

        DataOutputStream out = null;
        boolean saved = false;
        try
        {
            // The filename may include subfolders, so their folders are made before the temporary
            // file is opened.
            file.getParentFile().mkdirs();
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
            map.writeTo(out);
            // Closing flushes the buffer, so a late write error shows up here and lands in the
            // catch. Clearing out afterwards keeps finally from closing the stream a second time.
            out.close();
            out = null;
            // If the plain rename fails, the old file is deleted and the rename is tried once
            // more; saved is true only when one of the renames succeeds.
            saved = temp.renameTo(file) || (file.delete() && temp.renameTo(file));
        }
        catch (IOException e)
        {
            saved = false;
        }
        finally
        {
            if (out!=null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    // nothing left to do
                }
            }
            if (!saved)
            {
                // A failed save removes the temporary file, so no stale .tmp file is left behind.
                temp.delete();
            }
        }

        broadcast(saved ? BROADCAST_SAVED : BROADCAST_ERROR, filename);
    }

    private void broadcast(String action, String filename)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }
}
