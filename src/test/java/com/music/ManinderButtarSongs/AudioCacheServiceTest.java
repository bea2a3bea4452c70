/*
 * Each test gets a local HTTP server that counts its requests, a fresh AudioCacheHost, and
 * java.io.tmpdir pointed at the app's cache folder so downloads land there. Tests act through
 * host.send or the service's methods. They let host.run carry the work through the looper and the
 * started services until a broadcast or a file shows up. Then they check the map, the files on
 * disk and the recorded broadcasts.
 */
package com.music.ManinderButtarSongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Kept so tearDown can restore it; the property is process-wide and would otherwise leak into
     * later tests.
     */
    private static final String TMPDIR = System.getProperty("java.io.tmpdir");
    /**
     * Lets a test show that a cached song caused no new request.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private AudioCacheHost host;

    /** Songs are *.mp3 paths, served as audio/mpeg; *.html is a page; anything else is not found. */
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            boolean found = path.endsWith(".mp3") || path.endsWith(".html");
            // A 404 answer also carries the text/html type.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            // -1 tells the server there is no body; for a 200 the exact length is sent.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? song(path).length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(found ? song(path) : new byte[0]);
            }
        });
        server.start();
        // The service is created here, before tmpdir moves below. That does no harm, because
        // AudioCacheMap reads the property each time it builds a path.
        host = new AudioCacheHost();
        // As on Android, the cache folder holds the downloads
        System.setProperty("java.io.tmpdir", host.app.getCacheDir().getPath());
    }

    @After
    public void tearDown() {
        host.close();
        server.stop(0);
        System.setProperty("java.io.tmpdir", TMPDIR);
    }

    private static byte[] song(String path) {
        // The content is deterministic and longer than the 64 KiB download buffer. For "/one.mp3"
        // it is 100008 bytes of that path repeated, so the files of different songs differ in both
        // length and content.
        byte[] bytes = new byte[100_000 + path.length()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) path.charAt(i % path.length());
        }
        return bytes;
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private List<String> extras(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            // Matched by suffix, so a broadcast of that action from any component counts.
            if (intent.getAction().endsWith(".broadcast." + action)) {
                values.add(intent.getStringExtra(AudioCacheHost.PREFIX + "extra." + extra));
            }
        }
        return values;
    }

    private List<String> statuses(String key) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            // STATUS_CHANGE carries the key in FILE and the status name in STATUS.
            if (intent.getAction().endsWith(".STATUS_CHANGE") && key.equals(intent.getStringExtra(AudioCacheHost.PREFIX + "extra.FILE"))) {
                statuses.add(intent.getStringExtra(AudioCacheHost.PREFIX + "extra.STATUS"));
            }
        }
        return statuses;
    }

    private File privateFile(String name) {
        return host.app.getFileStreamPath(name);
    }

    @Test
    public void startMakesTheNotificationChannel() {
        // START makes the channel that AudioCacheSaver's foreground notification uses.
        host.send("START");
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("audio_cache"));
    }

    @Test
    public void downloadPutsSongsInTheCacheAndSavesTheCurrentFile() throws Exception {
        host.service.switchToFile("download.cache", true);
        // Once sent, its broadcast shows in the shadow's global broadcast list, which is checked
        // below.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        host.send("DOWNLOAD", "FROM_URI", url("one.mp3"), "AUTOPLAY", true, "AUTOPLAY_INTENT", autoplay);
        host.send("DOWNLOAD", "FROM_URI", url("two.mp3"));
        // Waits for the save of the current file; the checks below expect both downloads to be
        // done by then.
        host.run(() -> host.received("SAVED"));

        for (String name : new String[] {"one.mp3", "two.mp3"}) {
            assertTrue(host.service.isItemDownloaded(url(name)));
            // Each cached file holds exactly the bytes the server sent for its path.
            assertArrayEquals(song("/" + name), Files.readAllBytes(new File(host.service.getItemPath(url(name))).toPath()));
        }
        // Compared as sets, so the order in which the two downloads end does not matter.
        assertEquals(new HashSet<>(Arrays.asList(host.service.getItemPath(url("one.mp3")), host.service.getItemPath(url("two.mp3")))),
                new HashSet<>(extras("DOWNLOADED", "TO_PATH")));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url("one.mp3")));
        assertEquals(Collections.singletonList("download.cache"), extras("SAVED", "FILENAME"));
        assertTrue(privateFile("download.cache").exists());
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // No foreground state is left once all the work has ended.
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void songAlreadyInCacheIsNotFetchedAndLaterDownloadsStillEnd() throws Exception {
        host.service.switchToFile("again.cache", true);
        host.service.queueDownload(url("again.mp3"));
        host.run(() -> host.received("SAVED"));
        int fetched = requests.get();
        // Cleared so the checks below see only the second request's broadcasts.
        host.broadcasts.clear();

        host.send("DOWNLOAD", "FROM_URI", url("again.mp3"));
        host.run(() -> host.received("ALREADY_IN_CACHE"));
        assertEquals(Collections.singletonList(host.service.getItemPath(url("again.mp3"))), extras("ALREADY_IN_CACHE", "TO_PATH"));
        // No new HTTP request was made for the cached song.
        assertEquals(fetched, requests.get());

        // The request in the cache leaves no active download behind
        host.send("DOWNLOAD", "FROM_URI", url("later.mp3"));
        host.run(() -> host.received("SAVED"));
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsEndInErrorAndKeepNoFile() throws Exception {
        // missing.ogg gets a 404. page.html gets a 200 with text/html and must be refused by its
        // type; the ERROR's FILE extra names which reason applied.
        for (String name : new String[] {"missing.ogg", "page.html"}) {
            host.broadcasts.clear();
            host.service.queueDownload(url(name));
            // The path exists as soon as the download is queued, so it can be checked afterwards
            // for a leftover file.
            String path = host.service.getItemPath(url(name));
            host.run(() -> host.received("ERROR"));

            assertEquals(CacheItem.Status.ERROR, host.service.getCacheItem(url(name)).status);
            assertFalse(new File(path).exists());
            assertTrue(extras("ERROR", "FILE").get(0).contains(name.endsWith(".html") ? "text/html" : "404"));
        }
    }

    /** Stands in for a device with no network connection. */
    @Implements(ConnectivityChecker.class)
    public static class ShadowOffline {
        /**
         * Replaces ConnectivityChecker.isAvailable wherever the class is instrumented, which the
         * test's Config asks for.
         */
        @Implementation
        public static boolean isAvailable() {
            return false;
        }
    }

    @Test
    @Config(shadows = ShadowOffline.class, instrumentedPackages = "com.music.ManinderButtarSongs.ConnectivityChecker")
    public void refusedDownloadsStartNothing() throws Exception {
        // Both the offline URL and an empty one are refused at once.
        assertFalse(host.service.queueDownload(url("offline.mp3")));
        assertFalse(host.service.queueDownload(""));
        // Nothing should be running, so this returns after one round.
        host.run(() -> true);
        assertEquals(Collections.emptyList(), host.started);
        // No foreground notification was ever posted.
        assertNull(shadowOf(host.service).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesTheSongsFile() throws Exception {
        host.service.queueDownload(url("gone.mp3"));
        // DOWNLOADED is enough here; the save that follows is not waited for.
        host.run(() -> host.received("DOWNLOADED"));
        String path = host.service.getItemPath(url("gone.mp3"));

        host.send("DELETE", "FROM_URI", url("gone.mp3"));
        host.run(() -> host.received("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(host.service.isItemDownloaded(url("gone.mp3")));
        // The entry stays in the map, back to READY and not downloaded.
        assertEquals(CacheItem.Status.READY, host.service.getCacheItem(url("gone.mp3")).status);
    }

    @Test
    public void saveCacheWritesTheFileAndOnlyIfChangedSkipsAnUnchangedOne() throws Exception {
        host.service.switchToFile("save.cache", true);
        host.service.setItemStatus(url("saved.mp3"), CacheItem.Status.QUEUED);
        host.send("SAVE_CACHE");
        host.run(() -> host.received("SAVED"));
        assertTrue(privateFile("save.cache").exists());

        host.broadcasts.clear();
        // Nothing has changed since the last save, so no SAVED arrives.
        host.send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        host.run(() -> true);
        assertFalse(host.received("SAVED"));

        // Changes are told from the last save by the millisecond clock
        Thread.sleep(5);
        host.service.setItemStatus(url("saved.mp3"), CacheItem.Status.READY);
        host.send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        host.run(() -> host.received("SAVED"));
    }

    @Test
    public void savedFileMadeCurrentAgainLoadsItsEntries() throws Exception {
        host.service.switchToFile("load.cache", true);
        host.service.setItemStatusAndSize(url("kept.mp3"), 7, CacheItem.Status.DOWNLOADED);
        host.send("SAVE_CACHE");
        host.run(() -> host.received("SAVED"));

        // Dropping the registered map forces the next switch to read the file from disk.
        AudioCacheService.registerCacheMap("load.cache", null);
        host.service.switchToFile("load.cache", true);
        // Loading is asynchronous, so right after the switch the entry is not there yet.
        assertFalse(host.service.containsItem(url("kept.mp3")));
        host.run(() -> host.received("LOADED"));
        assertEquals(7, host.service.getCacheItem(url("kept.mp3")).size);
        assertEquals(CacheItem.Status.DOWNLOADED, host.service.getCacheItem(url("kept.mp3")).status);

        host.broadcasts.clear();
        host.send("LOAD_CACHE", "FILENAME", "missing.cache");
        // The missing file reaches the recorded broadcasts as an AudioCache ERROR.
        host.run(() -> host.received("ERROR"));
        assertFalse(host.received("LOADED"));

        // A file that is not current is told as loaded, and can be loaded again
        host.service.switchToFile("next.cache", false);
        host.send("LOAD_CACHE", "FILENAME", "load.cache");
        host.run(() -> host.received("LOADED"));
        host.started.clear();
        // A second load of the same file starts a new AudioCacheLoader rather than being skipped.
        host.send("LOAD_CACHE", "FILENAME", "load.cache");
        host.startServices();
        assertEquals(Collections.singletonList("AudioCacheLoader"), host.started);
    }

    @Test
    public void loadAskedForWhileSavingWaitsForTheSave() throws Exception {
        host.service.switchToFile("queue.cache", true);
        // Lets the work of the switch end before the saver and loader are counted.
        host.run(() -> true);
        host.service.setItemStatus(url("queued.mp3"), CacheItem.Status.QUEUED);
        host.started.clear();

        host.send("SAVE_CACHE");
        host.send("LOAD_CACHE");
        host.startServices();
        // The LOAD_CACHE sent during the save starts no loader yet.
        assertEquals(Collections.singletonList("AudioCacheSaver"), host.started);
        host.run(() -> host.received("LOADED"));
        assertEquals(Arrays.asList("AudioCacheSaver", "AudioCacheLoader"), host.started);
        // The load ran only after the save had broadcast SAVED.
        assertTrue(host.actions().indexOf("SAVED") < host.actions().indexOf("LOADED"));
    }

    @Test
    public void mergeJoinsAnotherFileIntoTheCurrentOneAndDeletesIt() throws Exception {
        host.service.switchToFile("other.cache", true);
        host.service.setItemSize(url("merged.mp3"), 5);
        host.service.setItemSize(url("both.mp3"), 2);
        host.send("SAVE_CACHE");
        host.run(() -> host.received("SAVED"));
        host.service.switchToFile("main.cache", false);
        host.service.setItemSize(url("both.mp3"), 1);

        // Started directly, as another component would. The service answers LOADED with
        // MERGE_AND_DELETE by merging other.cache into main.cache and deleting the file, which the
        // run below waits for.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(AudioCacheHost.PREFIX + "extra.FILENAME", "other.cache")
                .putExtra(AudioCacheHost.PREFIX + "extra.MERGE_AND_DELETE", true));
        host.run(() -> host.received("LOADED") && !privateFile("other.cache").exists());
        assertEquals(5, host.service.getCacheItem(url("merged.mp3")).size);
        // The current entry replaces the file's
        assertEquals(1, host.service.getCacheItem(url("both.mp3")).size);
        // A file that was merged and deleted counts as not found.
        assertTrue(AudioCacheService.wasNotFound(host.app, "other.cache"));
    }

    @Test
    public void downloadEndingAfterTheFileChangedIsRecordedInItsFile() throws Exception {
        host.service.switchToFile("a.cache", true);
        host.run(() -> true);
        host.send("DOWNLOAD", "FROM_URI", url("late.mp3"));
        // Switching while the download runs makes the service record its end in a.cache through
        // AudioCacheUpdater.
        host.service.switchToFile("b.cache", true);
        host.run(() -> host.received("DOWNLOADED"));

        AudioCacheMap saved = AudioCacheLoader.read(host.app, "a.cache");
        assertTrue(saved.isDownloaded(url("late.mp3")));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem(url("late.mp3")).status);
        // b.cache's map never gains the song.
        assertFalse(host.service.containsItem(url("late.mp3")));
    }

    @Test
    public void boundClientEditsAndReadsEntries() throws Exception {
        // A bound client's edit reaches the listener. The service turns it into a STATUS_CHANGE
        // broadcast, delivered once run idles the looper.
        host.service.setItemStatusAndSize(url("bound.mp3"), 42, CacheItem.Status.DOWNLOADING);
        assertTrue(host.service.containsItem(url("bound.mp3")));
        assertEquals(42, host.service.getCacheItem(url("bound.mp3")).size);
        assertEquals(CacheItem.Status.DOWNLOADING, host.service.getCacheItem(url("bound.mp3")).status);
        host.run(() -> host.received("STATUS_CHANGE"));
        assertEquals(Collections.singletonList(url("bound.mp3")), extras("STATUS_CHANGE", "FILE"));
        assertEquals(Collections.singletonList("DOWNLOADING"), extras("STATUS_CHANGE", "STATUS"));
    }

    @Test
    public void entriesPastTheCacheSizeDropTheLeastRecentlyUsed() throws Exception {
        // A song marked downloaded whose file is gone
        host.service.setItemCached(url("nofile.mp3"), true);
        // The entry is marked downloaded under a file name that has no file.
        host.service.cacheMap.setFileName(url("nofile.mp3"), "nofile.mp3");
        host.service.queueDownload(url("oldest.mp3"));
        host.run(() -> host.received("DOWNLOADED"));
        String path = host.service.getItemPath(url("oldest.mp3"));

        // defaultCacheSize new keys push the two older entries out. The deletion for nofile.mp3
        // fails and is reported as ERROR; oldest.mp3's file is deleted and reported as DELETED.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            host.service.setItemSize(url("new" + i + ".mp3"), i);
        }
        host.run(() -> host.received("DELETED") && host.received("ERROR"));
        assertFalse(new File(path).exists());
        assertFalse(host.service.containsItem(url("oldest.mp3")));
        assertEquals(Collections.singletonList(url("oldest.mp3")), extras("DELETED", "FROM_URI"));
        assertTrue(extras("ERROR", "ERROR_MESSAGE").get(0).startsWith("Unable to delete"));
    }

    @Test
    public void destroyWithUnsavedChangesSavesTheCurrentFile() throws Exception {
        host.service.switchToFile("exit.cache", true);
        host.run(() -> true);
        host.service.setItemStatus(url("exit.mp3"), CacheItem.Status.READY);
        // Destroying with a change not yet saved starts a save that still has to run.
        host.controller.destroy();
        // Waits for the file to appear rather than for a SAVED broadcast.
        host.run(() -> privateFile("exit.cache").exists());
    }
}
