/*
 * Runs on the IntentService worker thread, one start intent at a time. The map it reads reaches
 * other components only through AudioCacheService's static registry. Each reply copies the start
 * intent's extras, so the receiver knows which file and request it answers.
 */
package com.music.ManinderButtarSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the app's private file FILENAME into an AudioCacheMap, registers it under that name
 * (AudioCacheService.registerCacheMap) and broadcasts LOADED; FILE_NOT_FOUND when there is no such
 * file, ERROR when it cannot be read. The replies carry the extras it was started with, among them
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.music.ManinderButtarSongs.extra.FILENAME");
        // FILE_NOT_FOUND stays the reply unless the file exists; in that case the reply becomes
        // LOADED or ERROR.
        String reply = "com.music.ManinderButtarSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        if (getFileStreamPath(file).exists()) {
            AudioCacheMap map = read(this, file);
            if (map != null) {
                // The map is registered before the broadcast, so a receiver of LOADED already
                // finds it through getCacheMap.
                AudioCacheService.registerCacheMap(file, map);
                reply = "com.music.ManinderButtarSongs.AudioCacheLoader.broadcast.LOADED";
            } else {
                reply = "com.music.ManinderButtarSongs.AudioCacheLoader.broadcast.ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(reply).putExtras(intent));
    }

    /**
     * The map in the app's private file of that name, or null when there is none or it cannot be
     * read.
     */
    static AudioCacheMap read(Context context, String file) {
        // try-with-resources closes the stream even when reading fails; ClassCastException covers
        // a file that holds some other object.
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(file))) {
            return (AudioCacheMap) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException ex) {
            return null;
        }
    }
}
