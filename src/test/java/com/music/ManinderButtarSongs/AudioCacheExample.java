/*
 * Queues every URL by DOWNLOAD intent first. It then lets AudioCacheHost.run pump the looper and
 * the services until none of the URLs is QUEUED or DOWNLOADING, and finally reports.
 */
package com.music.ManinderButtarSongs;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the host's part for AudioCacheService under Robolectric, downloads each URL of
 * -Durls into the cache with -Dcache (default songs.cache) current, and prints each AudioCache
 * broadcast, then each URL's status and path. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {

    @Test
    public void run() throws Exception {
        // Without -Durls the empty trimmed string splits into one empty element, so one DOWNLOAD
        // with an empty FROM_URI is still sent.
        String[] urls = System.getProperty("urls", "").trim().split("\\s+");
        AudioCacheHost host = new AudioCacheHost() {
            @Override
            void onBroadcast(Intent intent) {
                // An action such as PREFIX + "AudioCache.broadcast.DOWNLOADED" prints as
                // "DOWNLOADED", and each extra as NAME=value with its prefix removed.
                StringBuilder line = new StringBuilder(intent.getAction().substring((PREFIX + "AudioCache.broadcast.").length()));
                for (String name : intent.getExtras().keySet()) {
                    line.append(' ').append(name.substring((PREFIX + "extra.").length())).append('=').append(intent.getExtras().get(name));
                }
                System.out.println(line);
            }
        };
        // The file is made current before the downloads are queued, so their entries land in this
        // file's map.
        host.service.switchToFile(System.getProperty("cache", "songs.cache"), true);
        for (String url : urls) {
            host.send("DOWNLOAD", "FROM_URI", url);
        }
        // run also fails after 20 seconds, naming the broadcasts it has seen.
        host.run(() -> {
            for (String url : urls) {
                CacheItem.Status status = host.service.getCacheItem(url).status;
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    return false;
                }
            }
            return true;
        });
        for (String url : urls) {
            System.out.println(url + " " + host.service.getCacheItem(url).status + " " + host.service.getItemPath(url));
        }
        host.close();
    }
}
