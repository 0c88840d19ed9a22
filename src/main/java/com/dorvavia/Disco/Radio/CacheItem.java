/*
 * A plain mutable holder. A new item has no file name, cached false, progress 0 and state NONE.
 * Its states mix download stages with playback stages for the list display.
 */
package com.dorvavia.Disco.Radio;

/**
 * What the audio cache knows of one audio uri: the name of its file in the cache, whether that
 * file is kept (cached), and the state the station's list shows for it.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String fileName;
    public boolean cached;
    public CacheState state = CacheState.NONE;
    /** The playback position kept for the item, in milliseconds. */
    public int progress;

    /**
     * @return an item with no file that is not cached, in state NONE.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
