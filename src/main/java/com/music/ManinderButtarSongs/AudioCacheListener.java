/*
 * Called by AudioCacheMap from setStatus and setSizeAndStatus while the map's lock is held.
 */
package com.music.ManinderButtarSongs;

public interface AudioCacheListener {

    void onStatusChanged(String key, CacheItem.Status status);
}
