/*
 * Runs an Android service that keeps a map of cached audio items keyed by source URI. It starts
 * downloads and saves or loads that map to named cache files by starting helper services, and it
 * reports every outcome to the app through local broadcasts. Results come back to four inner
 * receivers registered in onCreate. These share currentFile, loadingFile, savingFile, queuedFile,
 * the pending-download set and the activeDownloads counter. A load asked for while a save runs is
 * queued and started from the saver receiver. When the counter reaches zero, unsaved changes are
 * saved and the foreground notification is dropped.
 */
package com.music.ManinderButtarSongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Joined to a cache file name to form the SharedPreferences key used by markNotFound and
     * wasNotFound; for example, a file named songs.dat is stored under notfound_songs.dat.
     */
    private static final String KEY_NOT_FOUND_PREFIX = "notfound_";

    /**
     * Handles the saver's SAVED, CANCELLED and ERROR replies, but only for the file held in
     * savingFile, so a reply for any other name is ignored. Each of the three outcomes clears
     * savingFile and then starts a load queued during the save. Only SAVED moves lastSaveTime, so
     * after a cancelled or failed save hasUnsavedChanges still reports true and the next
     * saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.music.ManinderButtarSongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.music.ManinderButtarSongs.extra.FILENAME");
                // The extra is the receiver of equals, so a savingFile that is still null simply
                // fails the match instead of throwing.
                if (file != null && file.equals(savingFile)) {
                    // Stamping the save time makes hasUnsavedChanges false until a later status
                    // change moves lastChangeTime past this value.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(file);
                    // Clearing savingFile first means onStartCommand stops queuing LOAD_CACHE
                    // requests and startSaver accepts this file name again.
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        // Cleared here as well because loadFile skips, without touching
                        // queuedFile, when that file is already being loaded.
                        queuedFile = "";
                    }
                }
            }
            else if ("com.music.ManinderButtarSongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.music.ManinderButtarSongs.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                   }
                }
            }
            else if ("com.music.ManinderButtarSongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.music.ManinderButtarSongs.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                   }
               }
            }
        }
    }

    /**
     * Handles the loader's results. A LOADED reply with the merge flag folds the current entries
     * into the map registered for the loaded file, adopts it and deletes the loaded file. A LOADED
     * reply for currentFile switches to that file's map, and one for loadingFile alone is only
     * reported. CANCELLED, FILE_NOT_FOUND and ERROR are acted on only for the tracked loadingFile,
     * except where the merge flag changes that.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.music.ManinderButtarSongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.music.ManinderButtarSongs.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.music.ManinderButtarSongs.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the current cache into the loaded one, adopt it and delete the loaded file
                        boolean mergeOK = false;
                        // When the loaded file is the current one, mergeOK stays false, so nothing
                        // is merged or deleted and no LOADED broadcast is sent.
                        if (!file.equals(currentFile)) {
                            // The current entries are merged into the map registered for the
                            // loaded file, which then replaces the current one.
                            AudioCacheMap loadedMap = getCacheMap(file);
                            // A null result means no map is registered under that name; the branch
                            // is skipped and nothing is broadcast.
                            if (loadedMap != null) {
                                // Rebinding both callbacks makes deletions and status changes of
                                // the adopted map report through this service instead of through
                                // whatever owned it before.
                                loadedMap.deleteCallback = deleteCallback;
                                loadedMap.statusListener = statusListener;
                                // The identity check keeps a map from being merged into itself
                                // when the registry already returns the current map.
                                if (loadedMap != cacheMap && cacheMap != null) {
                                    loadedMap.merge(cacheMap);
                                }
                                cacheMap = loadedMap;
                                // The merged map is registered under currentFile, not the loaded
                                // name, so later saves of currentFile find it. registerCacheMap
                                // ignores an empty currentFile.
                                AudioCacheService.registerCacheMap(currentFile, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete task's callback is empty, so its
                                // outcome has no effect here.
                                File fileObj = getFileStreamPath(file);
                                String path = fileObj.getAbsolutePath();
                                if (fileObj.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onFileDeleted(boolean success) {
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Recording the name lets wasNotFound report it later, and
                                // removing the registry entry makes getCacheMap return null for
                                // that name from now on.
                                markNotFound(AudioCacheService.this, file);
                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(file);
                                }
                                mergeOK = true;
                            }
                        }
                        if (mergeOK) {
                            // Bumping lastChangeTime marks the merged map as unsaved, so the next
                            // saveIfChanged writes it under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else if (file.equals(currentFile)) {
                        // loadingFile is cleared only after this call on purpose. If no map is
                        // registered, switchToFile calls loadFile(file), and loadFile then sees
                        // the same name in loadingFile and starts no second load. Clearing it
                        // first would restart the loader for the file that just finished.
                        switchToFile(file, true);
                        // A load of this file that was queued behind a save is now satisfied, so
                        // the queue slot is emptied.
                        if (file.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        loadingFile = "";
                    } else if (file.equals(loadingFile)) {
                        // A file that is not current only has its map registered by the loader
                        broadcastLoaded(file);
                        loadingFile = "";
                    }
                }
            }
            else if ("com.music.ManinderButtarSongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.music.ManinderButtarSongs.extra.FILENAME");
                // Only the load this service is tracking is reported as cancelled; loadingFile is
                // then free for the next request.
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            }
            else if ("com.music.ManinderButtarSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.music.ManinderButtarSongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.music.ManinderButtarSongs.extra.MERGE_AND_DELETE", false);
                // With the merge flag, a missing file is only recorded through markNotFound;
                // loadingFile is left as it is and nothing is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, file);
                } else {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.music.ManinderButtarSongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.music.ManinderButtarSongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.music.ManinderButtarSongs.extra.MERGE_AND_DELETE", false);
                // An ERROR reply that carries the merge flag is dropped without any broadcast or
                // state change.
                if (!mergeAndDelete) {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the updater started by FileDownloaderReceiver for downloads that belong
     * to a different cache file. SAVED reports the download, after firing any autoplay intent.
     * CANCELLED and ERROR only update bookkeeping and send nothing. In all three cases the counter
     * falls only for keys still in pendingDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.music.ManinderButtarSongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.music.ManinderButtarSongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filePath = intent.getStringExtra("com.music.ManinderButtarSongs.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.music.ManinderButtarSongs.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // These extras arrive because the request to the updater copied all of the
                        // downloader's extras before adding its own.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.ManinderButtarSongs.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A PendingIntent that was cancelled meanwhile throws
                                // CanceledException. That is swallowed, so the download is still
                                // reported below.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // Only keys tracked in pendingDownloads lower activeDownloads; other keys are
                    // just reported.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped when empty and rebuilt lazily by
                                // addPendingDownload; isPendingDownload treats null as empty.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, filePath);
                        // The counter is clamped at zero so extra decrements cannot drive it
                        // negative. At zero, unsaved changes are saved and stopForeground(true)
                        // also removes the download notification.
                        if (--activeDownloads <= 0) {
                            // All downloads have finished
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, filePath);
                    }
                }

            }
            else if ("com.music.ManinderButtarSongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.music.ManinderButtarSongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            // All downloads have finished
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.music.ManinderButtarSongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.music.ManinderButtarSongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            // All downloads have finished
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns the downloader's DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR broadcasts
     * into cache map updates, notifications and the service's own broadcasts. A URI is acted on
     * when the broadcast's cache file name equals currentFile or when the current map already
     * contains that URI. A finished download for any other cache file is also forwarded to the
     * updater service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This is the cache file name that download() stamped into the request, taken from
            // currentFile when the download began.
            String filename = intent.getStringExtra("com.music.ManinderButtarSongs.extra.AUDIO_CACHE_FILENAME");
            // The result is false when the extra is missing, so such broadcasts fall back to the
            // cacheMap.contains check.
            boolean currentFileMatched = filename != null && filename.equals(currentFile);
            if ("com.music.ManinderButtarSongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Download is starting
                String uri = intent.getStringExtra("com.music.ManinderButtarSongs.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentFileMatched || cacheMap.contains(uri)) {
                        String filePath = intent.getStringExtra("com.music.ManinderButtarSongs.extra.TO_PATH");
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                        // Recording the URI here makes the later DOWNLOADED, CANCELLED or ERROR
                        // broadcast for it pass isPendingDownload. The set ignores a URI that
                        // download() already added.
                        addPendingDownload(uri);
                        broadcastDownloading(uri, filePath);
                    }
                }
            }
            if ("com.music.ManinderButtarSongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Download has finished
                String uri = intent.getStringExtra("com.music.ManinderButtarSongs.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentFileMatched || cacheMap.contains(uri)) {
                        String filePath = intent.getStringExtra("com.music.ManinderButtarSongs.extra.TO_PATH");
                        cacheMap.setCached(uri, true);
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.music.ManinderButtarSongs.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.ManinderButtarSongs.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                               try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Read before the removal below, because afterwards isPendingDownload
                        // would report false for this URI.
                        boolean pending = (currentFileMatched || isPendingDownload(uri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, filePath);
                        // The counter falls only for downloads tracked as pending or belonging to
                        // the current file, matching the checks in the CANCELLED and ERROR
                        // branches.
                        if (pending) {
                            if (--activeDownloads <= 0) {
                                // All downloads have finished
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // When the broadcast names a cache file other than the current one, the result
                    // is sent to AudioCacheUpdater as SET_DOWNLOADED with that file name, key and
                    // path. The updater's replies reach AudioCacheUpdaterReceiver. This runs even
                    // if the branch above already updated the current map.
                    if (!currentFileMatched) {

                        String downloadedFile = intent.getStringExtra("com.music.ManinderButtarSongs.extra.TO_PATH");
                        Context ourContext = AudioCacheService.this;
                        // The returns leave onReceive early; none of the later action checks can
                        // match a DOWNLOADED intent, so no other handling is skipped.
                        if (filename == null || filename.isEmpty()) {
                            return;
                        }
                        if (downloadedFile == null || downloadedFile.isEmpty()) {
                            return;
                        }
                        if (uri == null || uri.isEmpty()) {
                            return;
                        }
                        Intent saveIntent = new Intent("com.music.ManinderButtarSongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, ourContext.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copying every downloader extra first carries AUTOPLAY and
                            // AUTOPLAY_INTENT into the request. The three explicit extras then
                            // overwrite or add the values the updater receiver relies on.
                            saveIntent.putExtras(intent.getExtras());
                        }
                        saveIntent.putExtra("com.music.ManinderButtarSongs.extra.AUDIO_CACHE_FILENAME", filename);
                        saveIntent.putExtra("com.music.ManinderButtarSongs.extra.KEY", uri);
                        saveIntent.putExtra("com.music.ManinderButtarSongs.extra.PATH", downloadedFile);
                        // startForegroundService lets this request start a service even while the
                        // app is in the background on Android O and later.
                        ContextCompat.startForegroundService(ourContext, saveIntent);
                    }
               }
            }
            if ("com.music.ManinderButtarSongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Download has made some progress
                String uri = intent.getStringExtra("com.music.ManinderButtarSongs.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentFileMatched || cacheMap.contains(uri)) {
                        // Both byte counts default to 0 and are cast to int for the progress bar.
                        long bytes = intent.getLongExtra("com.music.ManinderButtarSongs.extra.PROGRESS_BYTES", 0);
                        long newMax = intent.getLongExtra("com.music.ManinderButtarSongs.extra.TOTAL_BYTES", 0);
                        String msg = intent.getStringExtra("com.music.ManinderButtarSongs.extra.TO_PATH");
                        if (msg != null) {
                            // Only the last path segment is shown. For example,
                            // "/data/files/audio/track.mp3" becomes "track.mp3". A backslash is
                            // tried only when there is no slash, and a path with neither separator
                            // is shown whole.
                            int delim = msg.lastIndexOf('/');
                            if (delim < 0) delim = msg.lastIndexOf('\\');
                            if (delim >= 0) {
                                msg = msg.substring(delim+1);
                            }
                        } else {
                            msg = "";
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(msg)
                                .setProgress((int)newMax, (int)bytes, false)
                                .build();
                        // Using the same id as startForeground updates the foreground notification
                        // in place instead of posting a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.music.ManinderButtarSongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Download has been cancelled
                String uri = intent.getStringExtra("com.music.ManinderButtarSongs.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentFileMatched || cacheMap.contains(uri)) {
                        cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                        // Same bookkeeping as for a finished download: a pending or current-file
                        // URI is dropped from the set and lowers the counter, and the last one out
                        // saves and leaves the foreground.
                        if (currentFileMatched || isPendingDownload(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            if (--activeDownloads <= 0) {
                                // All downloads have finished
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.music.ManinderButtarSongs.FileDownloader.broadcast.ERROR".equals(action)) {
                // Error occurred during download
                String uri = intent.getStringExtra("com.music.ManinderButtarSongs.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentFileMatched || cacheMap.contains(uri)) {
                        cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.music.ManinderButtarSongs.extra.ERROR_MESSAGE");
                        // A supplied message goes out under the FILE extra with the ERROR action.
                        // broadcastErrorMessage instead uses ERROR_MESSAGE for the text and FILE
                        // for the URI. Without a message, the generic error with an empty FILE is
                        // sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.music.ManinderButtarSongs.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.music.ManinderButtarSongs.extra.FILE", errorMessage);
                            localBroadcaster.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (currentFileMatched || isPendingDownload(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            if (--activeDownloads <= 0) {
                                // All downloads have finished
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file the loader is working on. It is empty when idle and cleared by each
     * LOADED, CANCELLED or error reply that the loader receiver handles for it.
     */
    private String loadingFile;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    LocalBroadcastManager localBroadcaster;
    /**
     * An empty value means no cache file is selected; SAVE_CACHE and LOAD_CACHE fall back to this
     * name only when it is non-empty.
     */
    String currentFile = "";
    /**
     * Holds a single load waiting for the current save; a second request during the same save
     * overwrites the first.
     */
    private String queuedFile = "";
    /**
     * Name of the file being saved. It blocks a duplicate startSaver for the same name and makes
     * LOAD_CACHE requests wait.
     */
    private String savingFile;
    /**
     * Millisecond timestamps compared by hasUnsavedChanges; status changes and merges move
     * lastChangeTime, and a successful save moves lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Keys of downloads in flight. The set is created lazily and set back to null whenever it
     * becomes empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once per shown foreground notification and lowered as pending downloads end; at zero
     * the service saves and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Static, so the name-to-map entries are shared by every instance in the process and stay
     * after onDestroy. It is created lazily by registerCacheMap, so getCacheMap returns null
     * before the first registration.
     */
    static private Map<String, AudioCacheMap> cacheRegistry = null;

    /**
     * The size argument given to every AudioCacheMap this class creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands out a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Creates the low-importance notification channel on Android O and later, makes sure a real
     * map with the status listener is in place, and registers the four receivers on the local
     * broadcaster. Each receiver is registered only if its field is still null, and the saver and
     * loader registrations also reset savingFile and loadingFile to empty.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one given to the builder in getNotificationBuilder, or
            // the download notification would not be attached to this channel.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already built a map; it is replaced only when it is null or the
        // shared EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteCallback);
        }
        // Field initializers run in source order, so the map built at its declaration was created
        // before statusListener existed. The listener is therefore attached here.
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.music.ManinderButtarSongs.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.music.ManinderButtarSongs.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.music.ManinderButtarSongs.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.music.ManinderButtarSongs.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.music.ManinderButtarSongs.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.music.ManinderButtarSongs.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.music.ManinderButtarSongs.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.music.ManinderButtarSongs.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, intentFilter);
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.music.ManinderButtarSongs.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.music.ManinderButtarSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.music.ManinderButtarSongs.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.music.ManinderButtarSongs.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.music.ManinderButtarSongs.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.music.ManinderButtarSongs.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.music.ManinderButtarSongs.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    private AudioCacheListener listener;

    /**
     * Invoked by a cache map with the outcome of deleting an item's file. Success is broadcast as
     * DELETED; failure is broadcast as an error carrying a localized message built from the file
     * name.
     */
    private AudioCacheMap.CacheDeleteCallback deleteCallback = new AudioCacheMap.CacheDeleteCallback() {
        @Override
        public void onDeleteResult(String key, String fileName, boolean success) {
            if (success) {
                broadcastDeleted(key, fileName);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, fileName));
            }
        }
    };
    /**
     * Package-private and replaced by switchToFile and by merge-loads. It becomes null in
     * onDestroy, which is why every controller method checks it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteCallback);
    /**
     * Every status change stamps lastChangeTime, which makes hasUnsavedChanges true, broadcasts
     * STATUS_CHANGE, and forwards the change to listener when one is set.
     */
    private AudioCacheListener statusListener = new AudioCacheListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public void onDestroy() {
        // Receivers are removed first so no broadcast can change state while the service tears
        // down.
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This runs before cacheMap is cleared because startSaver needs the map. With an empty
        // currentFile nothing is saved.
        saveIfChanged();
        // The map stays reachable through the static registry, so its callbacks into this
        // destroyed service are detached.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. Unrecognized actions fall through and do nothing.
        String action = intent.getAction();

        if (action.equals("com.music.ManinderButtarSongs.AudioCache.action.START")) {
            // Nothing to do; starting the service is enough
        }
        else if (action.equals("com.music.ManinderButtarSongs.AudioCache.action.SAVE_CACHE")) {
            // Save the cached audio data to persistent storage
            String fileName = intent.getStringExtra("com.music.ManinderButtarSongs.extra.FILENAME");
            // For example, with no FILENAME extra and currentFile "main.cache", "main.cache" is
            // saved. If both are empty, startSaver receives a null or empty name and does nothing.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.music.ManinderButtarSongs.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save is forced; with it, the save happens only when
            // lastChangeTime is later than lastSaveTime.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.music.ManinderButtarSongs.AudioCache.action.LOAD_CACHE")) {
            // Load a cached audio data file from persistent storage
            String fileName = intent.getStringExtra("com.music.ManinderButtarSongs.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            // A load asked for while a save runs waits for the save to end
            if (savingFile != null && savingFile.length() > 0) {
                queuedFile = fileName;
            } else {
                loadFile(fileName);
            }
        }
        else if (action.equals("com.music.ManinderButtarSongs.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        }
        else if (action.equals("com.music.ManinderButtarSongs.AudioCache.action.DOWNLOAD")) {
            // Download an item
            String uri = intent.getStringExtra("com.music.ManinderButtarSongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.music.ManinderButtarSongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.music.ManinderButtarSongs.extra.AUTOPLAY", false);
            PendingIntent pi = intent.getParcelableExtra("com.music.ManinderButtarSongs.extra.AUTOPLAY_INTENT");
            // The boolean result of download is not used here; callers learn the outcome from
            // broadcasts.
            download(uri, overwrite, autoplay, pi);
        }
        else if (action.equals("com.music.ManinderButtarSongs.AudioCache.action.DELETE")) {
            // Delete an item
            String uri = intent.getStringExtra("com.music.ManinderButtarSongs.extra.FROM_URI");
            deleteItem(uri);
        }

        // START_NOT_STICKY tells Android not to recreate the service after it is killed unless
        // start requests are still pending.
        return Service.START_NOT_STICKY;
    }

    /* interface methods */

    @Override
    public final boolean containsItem(String key) {
        // Like the other controller accessors below, it returns a neutral default (false, an empty
        // string or CacheItem.empty()) when cacheMap is null after onDestroy.
        boolean retVal = false;
        if (cacheMap != null) {
            retVal = cacheMap.contains(key);
        }
        return retVal;
    }

    @Override
    public final boolean isItemDownloaded(String key) {
        boolean retVal = false;
        if (cacheMap != null) {
            retVal = cacheMap.isDownloaded(key);
        }
        return retVal;
    }

    @Override
    public final String getItemPath(String key)  {
        String retVal = "";
        if (cacheMap != null) {
            retVal = cacheMap.getPath(key);
        }
        return retVal;
    }

    @Override
    public final String getItemFileName(String key) {
        String retVal = "";
        if (cacheMap != null) {
            retVal = cacheMap.getFileName(key);
        }
        return retVal;
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        CacheItem retVal;
        if (cacheMap != null) {
            retVal = cacheMap.getItem(key);
        } else {
            retVal = CacheItem.empty();
        }
        return retVal;
    }

    @Override
    public final void setItemCached(String key, boolean cached) {
        // Setters silently do nothing once cacheMap has been cleared by onDestroy.
        if(cacheMap != null) {
            cacheMap.setCached(key, cached);
        }
    }

    @Override
    public final void setItemSize(String key, int size) {
        if(cacheMap != null) {
            cacheMap.setSize(key, size);
        }
    }

    @Override
    public final void setItemStatusAndSize(String key, int size, CacheItem.Status status) {
        if(cacheMap != null) {
            cacheMap.setSizeAndStatus(key, size, status);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.Status status) {
        if(cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final String getCacheDirectory() {
        String retVal = "";
        if (cacheMap != null) {
            retVal = cacheMap.getDirectory();
        }
        return retVal;
    }

    /**
     * Plain download of a URI with no overwrite and no autoplay, returning download's result.
     */
    public final boolean queueDownload(String from) {
        return download(from, false, false, null);
    }

    @Override
    public final boolean download(String from, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPendingDownload(from)) {
            return true;
        }
        // Only a download that is really started raises activeDownloads, through
        // showForegroundNotification; the already-in-cache case and a false return leave it alone.
        if (cacheMap != null && from != null && from.length() > 0) {
            // Unless overwrite is set, a cached entry short-circuits. If the map says downloaded
            // but the file is gone from disk, the method falls through and downloads again.
            if (!overwrite && cacheMap.isDownloaded(from)) {
                // The requested file is already in the cache
                String toFile = cacheMap.getPath(from);
                File f = new File(toFile);
                if (f.exists()) {
                    cacheMap.setStatus(from, CacheItem.Status.READY);
                    broadcastAlreadyInCache(from, toFile);
                    return true;
                }
            }
            if (ConnectivityChecker.isAvailable()) {
                Intent intent;
                String toFile;
                // The item is marked QUEUED before the downloader starts, so status listeners see
                // it before any DOWNLOADING broadcast.
                cacheMap.setStatus(from, CacheItem.Status.QUEUED);
                File f = new File(cacheMap.getDirectory());
                f.mkdirs();
                // A fresh file name is created and stored for each request, so getPath below
                // returns the target path inside the cache directory that was just created.
                String fileName = cacheMap.createFileName(from);
                cacheMap.setFileName(from, fileName);
                toFile = cacheMap.getPath(from);
                intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.music.ManinderButtarSongs.extra.FROM_URI", from);
                intent.putExtra("com.music.ManinderButtarSongs.extra.TO_PATH", toFile);
                intent.putExtra("com.music.ManinderButtarSongs.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.music.ManinderButtarSongs.extra.AUTOPLAY", autoPlay);
                // Stamping the current cache file name is what lets FileDownloaderReceiver tell
                // whether the result belongs to the current map or must be forwarded to the
                // updater.
                intent.putExtra("com.music.ManinderButtarSongs.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.music.ManinderButtarSongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.music.ManinderButtarSongs.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // The overwrite argument only decides whether the cache shortcut above is skipped;
                // the downloader request itself carries false.
                intent.putExtra("com.music.ManinderButtarSongs.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.music.ManinderButtarSongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Showing the notification raises activeDownloads before the downloader starts, so
                // the receivers' decrements have a count to lower.
                showForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                startService(intent);
                addPendingDownload(from);
                return true;
            }
        }

        return false;
    }

    /**
     * Saves unconditionally; change checks are done by callers such as saveIfChanged and
     * SAVE_CACHE.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Returns true when connectivity is available and the item is downloaded, even though the file
     * deletion then runs asynchronously. The real outcome arrives as a DELETED or error broadcast.
     * If the file is already missing, the item is just marked uncached and READY, with no
     * broadcast.
     */
    @Override
    public final boolean deleteItem(String key) {
        boolean retVal = false;
        if(cacheMap == null || key == null || key.length() <= 0) {
            retVal = false;
        } else {
            if (ConnectivityChecker.isAvailable() && cacheMap.isDownloaded(key)) {
                String filePath = cacheMap.getPath(key);
                if (filePath != null && filePath.length() > 0) {
                    File f = new File(filePath);
                    if (f.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onFileDeleted(boolean success) {
                                if (success) {
                                    // On success the item is marked uncached and READY before
                                    // DELETED is broadcast.
                                    cacheMap.setCached(key, false);
                                    cacheMap.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, filePath);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        });
                        task.execute(filePath);
                    } else {
                        cacheMap.setCached(key, false);
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                    }
                }
                retVal = true;
            } else {
                retVal = false;
            }
        }

        return retVal;
    }

    /**
     * Writes a flag into the private "AudioCacheService" preferences; apply stores it
     * asynchronously. A null or empty name is ignored.
     */
    static private void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(KEY_NOT_FOUND_PREFIX + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The file must not be null because its length is read directly; an empty name returns false.
     */
    static boolean wasNotFound(Context context, String file) {
        boolean retVal = false;
        if (file.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                retVal = prefs.getBoolean(KEY_NOT_FOUND_PREFIX + file, false);
            }
        }
        return retVal;
    }

    /**
     * A null map removes the name's entry. A null or empty file name is ignored, and the registry
     * is created on first use.
     */
    public static void registerCacheMap(String file, AudioCacheMap cacheMap) {
        if (file != null && file.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cacheMap != null) {
                    cacheRegistry.put(file, cacheMap);
                } else {
                    cacheRegistry.remove(file);
                }
            }
        }
    }

    public static AudioCacheMap getCacheMap(String file) {
        AudioCacheMap retVal = null;
        if (file != null && file.length() > 0) {
            if(cacheRegistry != null) {
                retVal = cacheRegistry.get(file);
            }
        }

        return retVal;
    }

    /**
     * Skips the request when the same name is already saving. The map is registered under the file
     * name and savingFile is set before the saver starts, so the registry holds the map and the
     * saver's reply can be matched by name.
     */
    private void startSaver(String file, AudioCacheMap cacheMap) {
        if (file != null && file.length() > 0  && cacheMap != null) {
            if (!file.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(file, cacheMap);
                intent.putExtra("com.music.ManinderButtarSongs.extra.FILENAME", file);
                savingFile = file;
                ContextCompat.startForegroundService(this,intent);
            }
        }
    }

    /**
     * Saves currentFile only when a change is newer than the last successful save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Sends the status as its enum name string. Like every broadcast here it carries
     * CATEGORY_DEFAULT and goes only through the local broadcaster.
     */
    private void broadcastStatusChange(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.music.ManinderButtarSongs.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ManinderButtarSongs.extra.STATUS", status.name());
        intent.putExtra("com.music.ManinderButtarSongs.extra.FILE", key);
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastDownloading(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.music.ManinderButtarSongs.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ManinderButtarSongs.extra.FROM_URI", uri);
        intent.putExtra("com.music.ManinderButtarSongs.extra.TO_PATH", filePath);
        localBroadcaster.sendBroadcast(intent);
    }


    final void broadcastDownloaded(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.music.ManinderButtarSongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ManinderButtarSongs.extra.FROM_URI", uri);
        intent.putExtra("com.music.ManinderButtarSongs.extra.TO_PATH", filePath);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra. It shares its action with broadcastErrorMessage, so
     * receivers tell them apart by the extras.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.music.ManinderButtarSongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ManinderButtarSongs.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.music.ManinderButtarSongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ManinderButtarSongs.extra.FROM_URI", uri);
        intent.putExtra("com.music.ManinderButtarSongs.extra.TO_PATH", filePath);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.music.ManinderButtarSongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ManinderButtarSongs.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.music.ManinderButtarSongs.extra.FILE", uri);
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction("com.music.ManinderButtarSongs.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ManinderButtarSongs.extra.FILENAME", file);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.music.ManinderButtarSongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ManinderButtarSongs.extra.FROM_URI", uri);
        intent.putExtra("com.music.ManinderButtarSongs.extra.TO_PATH", filePath);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.music.ManinderButtarSongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ManinderButtarSongs.extra.FILENAME", file);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.music.ManinderButtarSongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ManinderButtarSongs.extra.FILENAME", file);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Starts the loader for a non-empty name unless that name is already loading. loadingFile is
     * set before the start so the loader's reply can be matched, and a matching queued request is
     * cleared.
     */
    final void loadFile(String file) {
        if (file != null && file.length() > 0) {
            if (!file.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.music.ManinderButtarSongs.extra.FILENAME", file);
                loadingFile = file;
                startService(intent);
                if (file.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * If no map is registered for the file, a fresh empty map is registered and its load is
     * started. Otherwise the registered map is adopted with this service's callbacks, first
     * absorbing the old map's entries when copyToNewFile is set. For example, switching to an
     * unregistered "b.cache" leaves the old entries behind in the previous map. currentFile is
     * updated last in both cases.
     */
    final void switchToFile(String file, boolean copyToNewFile) {
        // Associate the cache map with a new source file
        AudioCacheMap map = getCacheMap(file);
        if (map == null) {
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteCallback);
            cacheMap.statusListener = statusListener;
            AudioCacheService.registerCacheMap(file, cacheMap);
            loadFile(file);
        } else {
            map.deleteCallback = deleteCallback;
            map.statusListener = statusListener;
            if (copyToNewFile && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        currentFile = file;
    }

    /**
     * ArraySet keeps one entry per URI, so repeated adds from download() and the DOWNLOADING
     * broadcast do not duplicate it.
     */
    private void addPendingDownload(String uri) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }
    final boolean isPendingDownload(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Strictly later, so equal stamps count as saved; a new service starts with both at 0 and
     * reports nothing unsaved until the first change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused; setContentText mutates this shared builder, so later builds keep the
     * last text until it is set again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call raises activeDownloads once; repeated startForeground calls with the same id
     * update the single foreground notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }
}
