package com.alrilio.newchristmassong2017;

/**
 * The cache of downloaded tracks, keyed by each track's URI. Setters add an item for an unknown URI;
 * getters return "", false, NONE or an empty item for it.
 */
public interface CacheStore
{
    void setListener(CacheListener listener);

    /**
     * Folder the downloaded files go to.
     */
    String getCacheDirPath();

    CacheItem getItem(String fromURI);

    boolean hasItem(String fromURI);

    void setStatus(String fromURI, CacheItem.CacheStatus newStatus);

    /**
     * True when the item is marked downloaded and has a path.
     */
    boolean isCached(String fromURI);

    CacheItem.CacheStatus getStatus(String fromURI);

    void setProgress(String fromURI, int percentComplete);

    void setProgressAndStatus(String fromURI, int percentComplete, CacheItem.CacheStatus newStatus);

    void setPath(String fromURI, String newPath);

    void setDownloaded(String fromURI, boolean state);

    String getPath(String fromURI);

    /**
     * The name part of the item's path.
     */
    String getFileName(String fromURI);

    /**
     * A new path in the cache folder for the URI's download, not taken by any existing file.
     */
    String createPath(String fromURI);
}
