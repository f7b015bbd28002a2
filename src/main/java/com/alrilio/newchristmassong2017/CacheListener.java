package com.alrilio.newchristmassong2017;

/**
 * Told when the status of a cached item changes.
 */
public interface CacheListener
{
    void onStatusChanged(String fromURI, CacheItem.CacheStatus newStatus);
}
