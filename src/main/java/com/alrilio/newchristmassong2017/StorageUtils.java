package com.alrilio.newchristmassong2017;

import android.os.Environment;

/**
 * Checks on the external storage that holds the download cache.
 */
public final class StorageUtils
{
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
     * True when the storage is available.
     */
    public static boolean isDownloadAllowed()
    {
        return isStorageAvailable();
    }
}
