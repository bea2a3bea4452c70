/*
 * The operations AudioCacheService offers a bound client: reads and edits of single entries keyed
 * by song URI, plus starting a download and deleting an entry's file.
 */
package com.music.ManinderButtarSongs;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache; AudioCacheService implements it.
 */
public interface AudioCacheController {

    boolean containsItem(String key);

    boolean isItemDownloaded(String key);

    String getItemPath(String key);

    String getItemFileName(String key);

    CacheItem getCacheItem(String key);

    void setItemCached(String key, boolean cached);

    void setItemSize(String key, int size);

    void setItemStatusAndSize(String key, int size, CacheItem.Status status);

    void setItemStatus(String key, CacheItem.Status status);

    String getCacheDirectory();

    /**
     * autoPlayIntent goes with autoPlay; the service test passes a broadcast PendingIntent and
     * sees it sent once the download has ended.
     */
    boolean download(String from, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean deleteItem(String key);
}
