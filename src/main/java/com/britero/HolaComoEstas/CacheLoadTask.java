package com.britero.HolaComoEstas;

/**
 * Implemented by AudioCacheService; holds the listener type for cache status changes.
 */
public interface CacheLoadTask {
    interface StatusListener {
        /**
         * Receives the key of the entry and the state it moved to.
         */
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
