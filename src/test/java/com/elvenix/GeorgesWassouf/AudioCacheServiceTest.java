/*
 * Drives AudioCacheService through start intents and direct calls, against a localhost HttpServer
 * that serves a small audio file, an HTML page and a slow file whose body is held back by a
 * semaphore. Every AudioCache broadcast lands in the received list through a LocalBroadcastManager
 * receiver. await polls that list while pump idles the main looper and hands each queued service
 * start to one instance per class. setUp nulls both named cache maps before it builds the service,
 * so no map carries over between tests. tearDown releases the semaphore before stopping the
 * server, so held replies end, then destroys every service built.
 */
package com.elvenix.GeorgesWassouf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService's jobs through its intents and binder, with FileDownloader and the cache file
 * services run as the system would start them, against a server on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes that request and await join with a short suffix to build the service's action
     * names, broadcast actions and extra keys.
     */
    static final String ACTION = "com.elvenix.GeorgesWassouf.AudioCache.action.";
    static final String BROADCAST = "com.elvenix.GeorgesWassouf.AudioCache.broadcast.";
    static final String X = "com.elvenix.GeorgesWassouf.extra.";
    /**
     * Action of the broadcast PendingIntent passed as the autoplay intent; the first test checks
     * that it was the first broadcast sent.
     */
    static final String PLAY = "com.elvenix.GeorgesWassouf.audio.action.PLAY";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper as broadcasts are delivered. await removes each intent it matches,
     * so a later await for the same action waits for a fresh broadcast.
     */
    final List<Intent> received = new ArrayList<Intent>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /** Services to destroy at the end: the local broadcast manager outlives a test. */
    final List<Service> services = new ArrayList<Service>();
    /**
     * One service per class, so repeated starts of a class in pump reach the same instance with
     * rising start ids, as the system would deliver them.
     */
    final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();
    /**
     * Starts with no permits. Each release lets one held slow reply send its remaining bytes, and
     * tearDown releases ten so that no reply waits out its ten-second timeout.
     */
    final Semaphore hold = new Semaphore(0);
    /**
     * A cached pool serves several replies at once, held ones included; shutdownNow in tearDown
     * interrupts any still waiting.
     */
    ExecutorService executor = Executors.newCachedThreadPool();
    HttpServer server;
    String base;
    AudioCacheService cache;
    /**
     * Incremented by pump before each delivery, so every start command gets a distinct id.
     */
    int startId;

    @Before
    public void setUp() throws IOException {
        // Port 0 makes the system pick a free port, which is read back into base below; backlog 0
        // takes the default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setExecutor(executor);
        server.createContext("/track.mp3", ex -> reply(ex, "audio/mpeg", new byte[1000], 0));
        // Served as text/html although the path ends in .mp3, so the test checks that the content
        // type decides and not the name.
        server.createContext("/page.mp3", ex -> reply(ex, "text/html", "<html></html>".getBytes(), 0));
        // Sends 1 KB, waits for a permit, then sends 3 MB more.
        server.createContext("/slow.mp3", ex -> reply(ex, "audio/mpeg", new byte[1024], 3 << 20));
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio282540_cache.dat", null);
        cache = newCacheService();
    }

    void reply(HttpExchange exchange, String type, byte[] first, int rest) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The declared length counts both parts; for slow.mp3 it is 1024 + (3 << 20) = 1024 +
        // 3145728 = 3146752 bytes. Without a permit the body stops short of that.
        exchange.sendResponseHeaders(200, first.length + rest);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(first);
            out.flush();
            // rest is nonzero only for slow.mp3. tryAcquire waits at most ten seconds, and if no
            // permit comes the remaining bytes are skipped.
            if (rest > 0 && hold.tryAcquire(10, TimeUnit.SECONDS)) {
                out.write(new byte[rest]);
            }
        } catch (InterruptedException | IOException stopped) {
        }
        // Reached even after an interrupt or a broken connection, which the catch above swallows,
        // so every exchange is closed.
        exchange.close();
    }

    @After
    public void tearDown() {
        // Released before the server stops, so any reply still blocked in tryAcquire returns at
        // once.
        hold.release(10);
        server.stop(0);
        executor.shutdownNow();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Covers both the services from newCacheService and those that pump built.
        for (Service service : services) {
            service.onDestroy();
        }
    }

    /** Runs posted work and hands every started service its intent, as the system would. */
    void pump() throws Exception {
        // Idling first delivers broadcasts and posted work, which may start further services for
        // the loop below to pick up.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // getNextStartedService consumes the recorded starts in order, so each start intent is
        // delivered once.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service service = running.get(type);
            if (service == null) {
                // The first start of a class builds and creates the service with that intent, like
                // a fresh system start; onStartCommand still follows below.
                service = (Service) Robolectric.buildService((Class<? extends Service>) type, intent).create().get();
                running.put(type, service);
                services.add(service);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /**
     * Added to services for teardown but not to running, so pump would build a separate instance
     * for any start intent that names AudioCacheService.
     */
    AudioCacheService newCacheService() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        services.add(service);
        return service;
    }

    void until(BooleanSupplier done) throws Exception {
        // Polls every 10 ms for up to 10 seconds, and pumps before each check so broadcasts and
        // started services progress between checks.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            pump();
            if (done.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    /** Waits for the next AudioCache broadcast of this action and takes it. */
    Intent await(String action) throws Exception {
        // A one-element array lets the lambda hand back the match, since captured locals must be
        // effectively final.
        Intent[] found = new Intent[1];
        until(() -> {
            for (Intent intent : received) {
                if (intent.getAction().equals(BROADCAST + action)) {
                    found[0] = intent;
                    // Only the earliest matching intent is taken; its removal returns true, which
                    // ends the wait.
                    return received.remove(intent);
                }
            }
            return false;
        });
        return found[0];
    }

    Intent request(String action, String url) {
        // DOWNLOAD and DELETE both name their track by the FROM_URI extra.
        return new Intent(ACTION + action).putExtra(X + "FROM_URI", url);
    }

    /**
     * An autoplay download of the 1000-byte track broadcasts DOWNLOADING then DOWNLOADED, sends
     * the PLAY PendingIntent and leaves the foreground. A second request for the same URL gets
     * ALREADY_IN_CACHE with the same path.
     */
    @Test
    public void downloadLandsInTheCacheAndPlaysThenIsAlreadyInCache() throws Exception {
        String url = base + "/track.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent(PLAY), 0);
        cache.onStartCommand(request("DOWNLOAD", url).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play), 0, 1);
        assertEquals(url, await("DOWNLOADING").getStringExtra(X + "FROM_URI"));
        String path = await("DOWNLOADED").getStringExtra(X + "TO_PATH");
        // 1000 bytes, exactly what /track.mp3 serves.
        assertEquals(1000, new File(path).length());
        assertEquals(path, cache.getLocalPath(url));
        assertTrue(cache.isInCache(url));
        assertEquals(PLAY, shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());

        cache.onStartCommand(request("DOWNLOAD", url), 0, 2);
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        // No download ran, so no "Downloading" notification is left behind.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /**
     * An HTML answer is refused by its content type, and a port with no listener fails to connect.
     * Both end in ERROR and leave nothing cached.
     */
    @Test
    public void htmlAnswerOrNoServerGivesError() throws Exception {
        String page = base + "/page.mp3";
        assertTrue(cache.queueDownload(page));
        assertTrue(await("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        // No file exists at the path the service would have written.
        assertFalse(new File(cache.getLocalPath(page)).exists());

        String nowhere;
        // Binding a free port and closing it at once yields a local address with, in practice,
        // nothing listening.
        try (ServerSocket closed = new ServerSocket(0)) {
            nowhere = "http://localhost:" + closed.getLocalPort() + "/track.mp3";
        }
        cache.queueDownload(nowhere);
        await("ERROR");
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(nowhere).state);
        assertFalse(cache.isInCache(nowhere));
    }

    /**
     * DELETED carries the same path as DOWNLOADED, and afterwards both the file and the cache
     * entry are gone.
     */
    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = base + "/track.mp3";
        cache.queueDownload(url);
        String path = await("DOWNLOADED").getStringExtra(X + "TO_PATH");
        cache.onStartCommand(request("DELETE", url), 0, 2);
        assertEquals(path, await("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isInCache(url));
    }

    @Test
    public void cacheFileIsSavedAndLoadedAgainAndAnOldOneMerged() throws Exception {
        String url = base + "/track.mp3";
        cache.selectFile("audio_cache.dat");
        cache.queueDownload(url);
        String path = await("DOWNLOADED").getStringExtra(X + "TO_PATH");
        // Saved when the last download ends; then saved again under an old screen's name.
        assertEquals("audio_cache.dat", await("SAVED").getStringExtra(X + "FILENAME"));
        cache.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(X + "FILENAME", "Audio282540_cache.dat"), 0, 2);
        assertEquals("Audio282540_cache.dat", await("SAVED").getStringExtra(X + "FILENAME"));
        // Destroying the first service and nulling both static maps means that whatever the next
        // service finds must come from the saved files.
        cache.onDestroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio282540_cache.dat", null);

        // What is cached before any file is selected is merged into the file's map.
        AudioCacheService next = newCacheService();
        // The query string makes a distinct URL for the same 1000-byte resource.
        String early = url + "?early";
        next.queueDownload(early);
        await("DOWNLOADED");
        next.selectFile("audio_cache.dat");
        await("LOADED");
        assertTrue(next.isInCache(url));
        assertTrue(next.isInCache(early));
        assertEquals(path, next.getLocalPath(url));

        next.mergeAndDelete("Audio282540_cache.dat");
        assertEquals("Audio282540_cache.dat", await("LOADED").getStringExtra(X + "FILENAME"));
        // The old file may be removed after LOADED is broadcast, so the test polls for it.
        until(() -> !app.getFileStreamPath("Audio282540_cache.dat").exists());
        assertTrue(next.isInCache(url));
    }

    /**
     * First cancels a download that is still queued behind a held slow one. Then it cancels the
     * running download itself, whose partial file goes away while the download queued behind it
     * proceeds.
     */
    @Test
    public void cancelStopsAQueuedOrARunningDownload() throws Exception {
        String slow = base + "/slow.mp3";
        String queued = base + "/track.mp3";
        cache.queueDownload(slow);
        cache.queueDownload(queued);
        // Only the first DOWNLOADING is awaited. slow.mp3 is now held after 1 KB, so track.mp3 is
        // still queued when it is cancelled.
        await("DOWNLOADING");
        cache.cancelDownload(queued);
        pump();
        // One permit lets the slow reply send its remaining 3 MB.
        hold.release();
        assertEquals(slow, await("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        until(() -> cache.getItem(queued).state == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(cache.getLocalPath(queued)).exists());

        String again = slow + "?again";
        String next = slow + "?next";
        cache.queueDownload(again);
        cache.queueDownload(next);
        await("DOWNLOADING");
        cache.cancelDownload(again);
        pump();
        hold.release();
        // The partial file is the one the cancelled running download was writing.
        File partial = new File(cache.getLocalPath(again));
        until(() -> !partial.exists());
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(again).state);
        // The download queued behind it still runs, under the "Downloading" notification.
        assertEquals(next, await("DOWNLOADING").getStringExtra(X + "FROM_URI"));
        assertFalse(shadowOf(cache).isForegroundStopped());
        hold.release();
        assertEquals(next, await("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        // Every expected broadcast was taken by an await, so no extra one, such as an ERROR for a
        // cancelled download, was sent.
        assertTrue(received.isEmpty());
    }
}
