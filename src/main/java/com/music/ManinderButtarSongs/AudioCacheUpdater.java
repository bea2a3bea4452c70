/*
 * Works on its own thread and needs no live service. It takes the map registered for the file, or
 * else reads the file, or else starts a new map; it then edits that map and writes it back through
 * AudioCacheSaver.save.
 */
package com.music.ManinderButtarSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Records a download that ended after the service's current cache file changed: marks KEY as
 * downloaded to PATH in the map of AUDIO_CACHE_FILENAME and saves that file, then broadcasts SAVED,
 * or ERROR when it cannot, with the extras it was started with.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and nothing is broadcast.
        if ("com.music.ManinderButtarSongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String file = intent.getStringExtra("com.music.ManinderButtarSongs.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.music.ManinderButtarSongs.extra.KEY");
            AudioCacheMap map = AudioCacheService.getCacheMap(file);
            if (map == null) {
                map = AudioCacheLoader.read(this, file);
            }
            if (map == null) {
                // A new map gets the default size and no delete callback, so an eviction it causes
                // is not reported.
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // Only the file name is kept; the folder comes from getDirectory whenever a path is
            // asked for.
            map.setFileName(key, new File(intent.getStringExtra("com.music.ManinderButtarSongs.extra.PATH")).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The map is saved whether it was registered, read or newly made.
            boolean saved = AudioCacheSaver.save(this, file, map);
            Intent reply = new Intent(saved ? "com.music.ManinderButtarSongs.AudioCacheUpdater.broadcast.SAVED"
                    : "com.music.ManinderButtarSongs.AudioCacheUpdater.broadcast.ERROR");
            LocalBroadcastManager.getInstance(this).sendBroadcast(reply.putExtras(intent));
        }
    }
}
