package com.alrilio.newchristmassong2017;

import android.os.Environment;

import java.io.File;

/**
 * Checks on the external storage that holds the download cache.
 */
public final class StorageUtils
{
    /**
     * Free space a download needs on the external storage.
     */
    static final long MIN_FREE_BYTES = 5L * 1024 * 1024;

    private StorageUtils()
    {
    }

    /**
     * True when the external storage is mounted for reading and writing.
     */
    public static boolean isStorageAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when the storage is available and has at least MIN_FREE_BYTES free.
     */
    public static boolean isDownloadAllowed()
    {
        if (!isStorageAvailable())
        {
            return false;
        }

        File root = Environment.getExternalStorageDirectory();
        return root!=null && root.getUsableSpace() >= MIN_FREE_BYTES;
    }
}
