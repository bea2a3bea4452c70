/*
 * Fields are package-private and mutable. A new item, which empty() also returns, is READY, not
 * cached, of size 0 and with an empty file name.
 */
package com.music.ManinderButtarSongs;

import java.io.Serializable;

/**
 * One cached song: its file name inside the cache folder, its size, whether it is cached and its
 * status. AudioCacheMap changes it under its own lock.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String fileName = "";
    int size;
    boolean cached;
    Status status = Status.READY;

    /**
     * The item of a key that has none.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
