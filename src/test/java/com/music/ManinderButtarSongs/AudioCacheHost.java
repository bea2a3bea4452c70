/*
 * A test drives the service through send, which calls onStartCommand directly, or through the
 * service's own methods, and then calls run. run repeatedly idles the main looper, destroys
 * services that stopped themselves and builds the ones Robolectric recorded as started. It stops
 * once none is left and the caller's condition holds. broadcasts and started keep, in order, what
 * was received and which service classes ran, for assertions.
 */
package com.music.ManinderButtarSongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part, as Android plays it, under Robolectric: creates and binds AudioCacheService,
 * hands every service intent that the code starts to a new instance of the service it names, and
 * runs the main looper. It records each AudioCache broadcast.
 */
class AudioCacheHost {

    static final String PREFIX = "com.music.ManinderButtarSongs.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * create() runs onCreate only; the host never calls startCommand on this controller.
     */
    final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    final AudioCacheService service;
    final List<Intent> broadcasts = new ArrayList<>();
    final List<String> started = new ArrayList<>();
    private final List<ServiceController<? extends Service>> running = new ArrayList<>();
    private int startId;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent is recorded before the hook runs, so an override already finds it in
            // broadcasts.
            broadcasts.add(intent);
            onBroadcast(intent);
        }
    };

    @SuppressWarnings("unchecked")
    AudioCacheHost() {
        IntentFilter filter = new IntentFilter();
        // Only these AudioCache.broadcast actions are recorded; broadcasts of other actions, such
        // as FileDownloader's, are not.
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "ERROR", "DELETED", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        // An intent with no categories still matches a filter that has one.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // onBind is called directly with an empty intent, and its binder is cast back to reach the
        // service object itself.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    void onBroadcast(Intent intent) {
    }

    /** Ends the service and stops listening: LocalBroadcastManager outlives the application of a test. */
    void close() {
        if (service.cacheMap != null) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Sends the service an intent with this action (less the prefix) and extras (less the prefix). */
    void send(String action, Object... extras) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action);
        // Extras come as name, value pairs. A Boolean or a String is put as such; anything else is
        // cast to Parcelable, as for a PendingIntent.
        for (int i = 0; i < extras.length; i += 2) {
            String name = PREFIX + "extra." + extras[i];
            if (extras[i + 1] instanceof Boolean) {
                intent.putExtra(name, (Boolean) extras[i + 1]);
            } else if (extras[i + 1] instanceof String) {
                intent.putExtra(name, (String) extras[i + 1]);
            } else {
                intent.putExtra(name, (android.os.Parcelable) extras[i + 1]);
            }
        }
        service.onStartCommand(intent, 0, ++startId);
    }

    /** Starts the services that the code started, each in a new instance, as Android would. */
    @SuppressWarnings("unchecked")
    void startServices() throws ClassNotFoundException {
        // Robolectric records startService calls instead of running them; each is taken in the
        // order it was made.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
            started.add(type.getSimpleName());
            // Every instance gets start id 1; create() followed by startCommand runs the service's
            // onCreate and then its onStartCommand.
            running.add(Robolectric.buildService(type, next).create().startCommand(0, 1));
        }
    }

    /** Runs the main looper and the started services until done holds and every service has stopped. */
    void run(BooleanSupplier done) throws Exception {
        long end = System.nanoTime() + 20_000_000_000L;
        while (true) {
            for (Iterator<ServiceController<? extends Service>> it = running.iterator(); it.hasNext(); ) {
                ServiceController<? extends Service> started = it.next();
                // An IntentService stops itself after handling its intents; such instances are
                // destroyed and dropped before the next round.
                if (shadowOf(started.get()).isStoppedBySelf()) {
                    started.destroy();
                    it.remove();
                }
            }
            // Delivers work posted to the main thread, including local broadcasts and AsyncTask
            // results.
            shadowOf(Looper.getMainLooper()).idle();
            // Picks up services that the delivered work has just started, such as a saver after a
            // download.
            startServices();
            // done is consulted only once no started service is left, so even () -> true waits for
            // running work to end.
            if (running.isEmpty() && done.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("the work did not end; broadcasts: " + actions());
            }
            Thread.sleep(5);
        }
    }

    /** The actions of the broadcasts received, less the prefix. */
    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring((PREFIX + "AudioCache.broadcast.").length()));
        }
        return actions;
    }

    boolean received(String action) {
        return actions().contains(action);
    }
}
