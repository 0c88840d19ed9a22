/*
 * Each setter finds an entry by its uri and changes one field of it: the position, the list state
 * or the cached flag. StatusListener is the notifying side.
 */
package com.dorvavia.Disco.Radio;

/**
 * The per-entry setters of the audio cache, keyed by the entry's uri. AudioCacheService
 * implements it; a station keeps a CacheSession field for the bound cache service's session and
 * drops it when the service disconnects.
 */
public interface CacheSession {

    /**
     * Told of every status change of an entry.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }

    void setItemProgress(String uri, int progress);

    void setItemStatus(String uri, CacheItem.CacheState status);

    /**
     * Sets or clears the entry's cached flag (its file is kept in the cache).
     */
    void setItemFlag(String uri, boolean flag);
}
