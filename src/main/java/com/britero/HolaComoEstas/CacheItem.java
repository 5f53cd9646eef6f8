package com.britero.HolaComoEstas;

/**
 * One entry of an AudioCacheMap. The map hands out copies, so changing a returned item does not
 * change the map.
 */
public class CacheItem {
    /**
     * True while the downloaded file is present.
     */
    public boolean flagged;
    /**
     * Every entry starts at NONE, whether made by empty or by the constructor.
     */
    public CacheState state = CacheState.NONE;
    /**
     * Full path of the cached file; empty until a download is started for the entry.
     */
    public String localPath = "";
    /**
     * Only entries at level 0 may be dropped when the map grows past its size.
     */
    int level;
    /**
     * Time of the entry's last change in ms; merge keeps the newer of two entries.
     */
    long timestamp;

    /**
     * A fresh entry: not flagged, state NONE, no path.
     */
    static CacheItem empty() {
        // The field initialisers give the empty values, so this is the same as the default
        // constructor.
        return new CacheItem();
    }

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }
}
