/*
 * Each start intent is handled to the end before the next one. It first refuses to replace an
 * existing file, then checks the HTTP status and the content type before any byte is written.
 * Every failure lands in the one catch, which removes the target file and broadcasts ERROR.
 */
package com.music.ManinderButtarSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one download at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR by local broadcast, each with the extras it was started
 * with.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra("com.music.ManinderButtarSongs.extra.TO_PATH"));
        // With OVERWRITE absent or false, an existing file ends the request as CANCELLED before
        // any connection is made.
        if (!intent.getBooleanExtra("com.music.ManinderButtarSongs.extra.OVERWRITE", false) && file.exists()) {
            // The existing file is left alone
            broadcast("com.music.ManinderButtarSongs.FileDownloader.broadcast.CANCELLED", intent);
            return;
        }
        HttpURLConnection connection = null;
        try {
            // A malformed FROM_URI throws MalformedURLException, which is an IOException, so it
            // too ends in ERROR.
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.music.ManinderButtarSongs.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.music.ManinderButtarSongs.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request and reads the status line.
            int code = connection.getResponseCode();
            // Any status outside 200–299 fails; for example, 404 / 100 is 4.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.music.ManinderButtarSongs.extra.UNACCEPTABLE_MIME_TYPES");
            // For "text/html; charset=utf-8" the compared value is "text/html". The list is
            // matched as given, so its entries must be lowercase to match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }
            broadcast("com.music.ManinderButtarSongs.FileDownloader.broadcast.DOWNLOADING", intent);
            // The length is -1 when the server sends none, and is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long bytes = 0;
            byte[] buffer = new byte[65536];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                // One PROGRESS is sent per read of up to 64 KiB. It goes out on a copy of the
                // start intent, so its extras do not pile onto later broadcasts.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    broadcast("com.music.ManinderButtarSongs.FileDownloader.broadcast.PROGRESS", new Intent(intent)
                            .putExtra("com.music.ManinderButtarSongs.extra.PROGRESS_BYTES", bytes)
                            .putExtra("com.music.ManinderButtarSongs.extra.TOTAL_BYTES", total));
                }
            }
            broadcast("com.music.ManinderButtarSongs.FileDownloader.broadcast.DOWNLOADED", intent);
        } catch (IOException ex) {
            // Deletes TO_PATH on any failure, even one before writing began, so with OVERWRITE a
            // file that was there before is removed too.
            file.delete();
            // ex.toString() puts the exception's class name before its message.
            broadcast("com.music.ManinderButtarSongs.FileDownloader.broadcast.ERROR", new Intent(intent)
                    .putExtra("com.music.ManinderButtarSongs.extra.ERROR_MESSAGE", ex.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(String action, Intent extras) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).putExtras(extras));
    }
}
