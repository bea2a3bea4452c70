/*
 * Both onHandleIntent and AudioCacheUpdater go through save. save brackets the write in a
 * foreground notification and always leaves the foreground before it returns.
 */
package com.music.ManinderButtarSongs;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerCacheMap) to the app's
 * private file of that name, then broadcasts SAVED, or ERROR when it cannot.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Every save uses the same id, so a later save replaces the notification of an earlier one.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.music.ManinderButtarSongs.extra.FILENAME");
        // A null map from getCacheMap makes save return false, so the reply is ERROR.
        boolean saved = save(this, file, AudioCacheService.getCacheMap(file));
        Intent reply = new Intent(saved ? "com.music.ManinderButtarSongs.AudioCacheSaver.broadcast.SAVED"
                : "com.music.ManinderButtarSongs.AudioCacheSaver.broadcast.ERROR");
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply.putExtras(intent));
    }

    /**
     * Writes the map to the app's private file of that name; the service, started as a foreground
     * service, stays in the foreground while it writes. Returns whether the map was written.
     */
    static boolean save(Service service, String file, AudioCacheMap map) {
        // The foreground is entered before the null check, so even a missing map shows the
        // notification briefly. "audio_cache" is the channel that the START action creates.
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        if (map == null) {
            service.stopForeground(true);
            return false;
        }
        // MODE_PRIVATE replaces any earlier content of the file. openFileOutput throws
        // IllegalArgumentException for a name containing a path separator, and that also ends as
        // false.
        try (ObjectOutputStream out = new ObjectOutputStream(service.openFileOutput(file, Context.MODE_PRIVATE))) {
            out.writeObject(map);
            return true;
        } catch (IOException | IllegalArgumentException ex) {
            return false;
        } finally {
            // Runs on every path, the successful return included, and removes the notification.
            service.stopForeground(true);
        }
    }
}
