package com.alrilio.newchristmassong2017;

/**
 * Cache state of one track, kept in an AudioCacheMap under the track's URI.
 */
public class CacheItem
{
    /**
     * Download states (QUEUED to READY) and the player states a screen mirrors (PLAYING to PAUSED).
     */
    public enum CacheStatus
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean downloaded;
    public CacheStatus status = CacheStatus.NONE;
    /**
     * Path of the cached file; an empty string when none was given yet.
     */
    public String path = "";
    /**
     * Download progress in percent.
     */
    public int progress;

    /**
     * A new item that is in no cache: not downloaded, no path, status NONE.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
