/*
 * Tests the six PlaylistManager services end to end. Each test registers a receiver for a
 * manager's broadcast actions and queues one or more intents on a freshly created service. It then
 * drains the worker looper and then the main looper, and checks the broadcasts in arrival order,
 * the manager's current playlist and its stored status. The current playlists are static state, so
 * they are reset after every test; the receivers and received intents belong to the test instance.
 */
package com.elvenix.GeorgesWassouf;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the managers the way a screen does: an explicit intent with the manager's action and the
 * shared extras, delivered to onStartCommand; the work runs on the IntentService's worker thread and
 * the answers come back as local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every extra key is this prefix plus a name, e.g. EXTRA + "STATUS"; the same keys serve every
     * manager in these tests.
     */
    private static final String EXTRA = "com.elvenix.GeorgesWassouf.PlaylistManager.extra.";
    private static final String FILE = "Audio282540_playlist.json";
    /**
     * Actions of Audio282540_PlaylistManager are this plus "action." or "broadcast." and a name;
     * for the other managers only the screen name differs.
     */
    private static final String PREFIX = "com.elvenix.GeorgesWassouf.Audio282540.PlaylistManager.";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order; actions() and the received.get(n) checks rely on that order.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    /**
     * Kept so unregister() can take them out of LocalBroadcastManager, which is shared per
     * application and would otherwise keep calling into a finished test.
     */
    private final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
    /**
     * Grows across every run() so each onStartCommand gets a new id, as the system gives.
     */
    private int startId;

    /**
     * Without this reset, a playlist left by one test would be seen by the next, e.g. turning the
     * missing-playlist error in anEmptyFilenameOrNoPlaylistIsAnError into a successful expansion.
     */
    @After
    public void unregister() {
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
        for (Class<?> manager : new Class<?>[] {Audio282540_PlaylistManager.class, Audio282546_PlaylistManager.class,
                Audio282554_PlaylistManager.class, Audio282559_PlaylistManager.class,
                Audio282563_PlaylistManager.class, Audio282566_PlaylistManager.class}) {
            // Null carries no type, so ClassParameter names Playlist for the exact-signature
            // lookup of setCurrentPlaylist.
            ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist",
                    ReflectionHelpers.ClassParameter.from(Playlist.class, null));
        }
    }

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        // Intents without categories match any filter; the default category also lets the ones
        // that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            // E.g. PREFIX gives ...Audio282540.PlaylistManager.broadcast.PLAYLIST_LOADED; taking
            // all five outcomes makes a missing or extra broadcast show up in actions().
            filter.addAction(prefix + "broadcast." + name);
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        };
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    private static Intent job(Class<? extends IntentService> manager, String prefix, String action) {
        // An explicit intent: the class picks the service, and run() reads that class back from
        // the component.
        return new Intent(prefix + "action." + action, null, RuntimeEnvironment.getApplication(), manager);
    }

    private static Intent expand(Class<? extends IntentService> manager, String prefix, String screen) {
        Context context = RuntimeEnvironment.getApplication();
        // Resource ids are found by name, so screen "Audio282540" uses
        // R.array.Audio282540_track_files and its three siblings. SAVE_AFTER_EXPANDING makes the
        // manager also save, which the tests see as PLAYLIST_SAVED after PLAYLIST_EXPANDED.
        return job(manager, prefix, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", id(context, screen + "_track_files"))
                .putExtra(EXTRA + "TITLES_RES_ID", id(context, screen + "_track_titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", id(context, screen + "_track_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", id(context, screen + "_track_types"))
                .putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static int id(Context context, String array) {
        // getIdentifier answers 0 when no array has that name.
        return context.getResources().getIdentifier(array, "array", context.getPackageName());
    }

    /** Starts a manager with the intents, waits for its worker and delivers the broadcasts. */
    @SuppressWarnings("unchecked")
    private void run(Intent... intents) throws ClassNotFoundException {
        // The service class comes from the first intent, so every intent in one call must name the
        // same manager. create() runs onCreate, which starts the IntentService's worker thread and
        // looper.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(
                (Class<? extends IntentService>) Class.forName(intents[0].getComponent().getClassName())).create();
        for (Intent intent : intents) {
            // onStartCommand only queues each intent on the worker, in order, so several intents
            // are handled one after another, as the cancel test needs.
            controller.get().onStartCommand(intent, 0, ++startId);
        }
        // IntentService keeps its worker looper in this private field; idling it waits until
        // onHandleIntent has run for every queued intent. The main looper comes second because
        // LocalBroadcastManager delivers on it; in the other order the broadcasts would not exist
        // yet.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).idle();
        shadowOf(getMainLooper()).idle();
        // onDestroy quits the worker looper; the next run() builds a fresh service.
        controller.destroy();
    }

    private Playlist base(String screen) {
        // A playlist with the screen's full id and the screen name as title, with no tracks added
        // here; an expansion then fills it from the resources.
        return new Playlist.PlaylistExpander("com.elvenix.GeorgesWassouf." + screen, screen).build();
    }

    private String actions() {
        StringBuilder text = new StringBuilder();
        for (Intent intent : received) {
            String action = intent.getAction();
            // Keeps the last dotted word, with the status in brackets, e.g.
            // "...broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" reads
            // "PLAYLIST_NOT_LOADED(STALE)"; no broadcasts give "".
            text.append(action.substring(action.lastIndexOf('.') + 1));
            if (intent.hasExtra(EXTRA + "STATUS")) {
                text.append('(').append(intent.getStringExtra(EXTRA + "STATUS")).append(')');
            }
            text.append(' ');
        }
        return text.toString().trim();
    }

    private Intent load40(String filename) {
        return job(Audio282540_PlaylistManager.class, PREFIX, "LOAD").putExtra(EXTRA + "FILENAME", filename);
    }

    @Test
    public void expandBuildsTheArraysAndSaves() throws Exception {
        listen(PREFIX);
        Playlist base = base("Audio282540");
        Audio282540_PlaylistManager.setCurrentPlaylist(base);

        run(expand(Audio282540_PlaylistManager.class, PREFIX, "Audio282540"));

        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", actions());
        assertEquals(base.id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(FILE, received.get(1).getStringExtra(EXTRA + "FILENAME"));
        Playlist expanded = Audio282540_PlaylistManager.getCurrentPlaylist();
        // The Audio282540 arrays yield three tracks, the last titled "Track 3".
        assertEquals(3, expanded.size());
        assertEquals("Track 3", expanded.getItem(2).title);
        assertEquals(PlaylistStatus.SAVED, Audio282540_PlaylistManager.readStatus(context));
    }

    @Test
    public void loadGivesAFreshFileAndTellsAudioService() throws Exception {
        listen(PREFIX);
        Audio282540_PlaylistManager.setCurrentPlaylist(base("Audio282540"));
        // Expanding first writes the file the load then reads; AudioService gets the saved
        // playlist so there is a holder for the load to replace.
        run(expand(Audio282540_PlaylistManager.class, PREFIX, "Audio282540"));
        Playlist saved = Audio282540_PlaylistManager.getCurrentPlaylist();
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        audio.setPlaylist(saved);
        // Only the load's broadcasts are counted from here.
        received.clear();

        run(load40(FILE));

        assertEquals("PLAYLIST_LOADED", actions());
        assertEquals(FILE, received.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(saved.id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio282540_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, loaded.size());
        assertEquals(PlaylistStatus.FRESH, Audio282540_PlaylistManager.readStatus(context));
        // AudioService, holding the saved copy, takes the loaded one.
        assertSame(loaded, audio.getPlaylist());
    }

    @Test
    public void loadOfAStaleOrMissingFileIsNotLoaded() throws Exception {
        listen(PREFIX);
        Playlist saved = base("Audio282540");
        Audio282540_PlaylistManager.setCurrentPlaylist(saved);
        run(job(Audio282540_PlaylistManager.class, PREFIX, "SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("PLAYLIST_SAVED", actions());
        // 20 ms exceeds the 10 ms MAX_AGE_MILLISECS given below, so the saved file is already too
        // old when it is loaded.
        Thread.sleep(20);
        received.clear();

        // Both loads run in order on one worker: the first finds the file stale, the second finds
        // no file. Neither replaces the current playlist, and the status keeps the later outcome.
        run(load40(FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L), load40("none.json"));

        assertEquals("PLAYLIST_NOT_LOADED(STALE) PLAYLIST_NOT_LOADED(NOT_FOUND)", actions());
        assertSame(saved, Audio282540_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio282540_PlaylistManager.readStatus(context));
    }

    @Test
    public void anEmptyFilenameOrNoPlaylistIsAnError() throws Exception {
        listen(PREFIX);
        // No playlist has been set in this test, so the expansion fails; the empty filename fails
        // the load.
        run(load40(""), expand(Audio282540_PlaylistManager.class, PREFIX, "Audio282540"));
        Audio282540_PlaylistManager.setCurrentPlaylist(base("Audio282540"));
        run(job(Audio282540_PlaylistManager.class, PREFIX, "SAVE").putExtra(EXTRA + "FILENAME", ""));

        assertEquals("ERROR(ERROR_LOADING) ERROR(ERROR_EXPANDING) ERROR(ERROR_SAVING)", actions());
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio282540_PlaylistManager.readStatus(context));
    }

    @Test
    public void cancelStopsExpandingAndLoadingWithOneReportEach() throws Exception {
        listen(PREFIX);
        Playlist base = base("Audio282540");
        Audio282540_PlaylistManager.setCurrentPlaylist(base);

        // CANCEL is queued first and broadcasts nothing itself. The expansion and load queued
        // after it each end with one cancelled error and keep the base playlist, and
        // CANCELLED_LOADING, the later one, is left as the status.
        run(job(Audio282540_PlaylistManager.class, PREFIX, "CANCEL"),
            expand(Audio282540_PlaylistManager.class, PREFIX, "Audio282540"), load40(FILE));

        assertEquals("ERROR(CANCELLED_EXPANDING) ERROR(CANCELLED_LOADING)", actions());
        assertEquals(base.id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio282540_PlaylistManager.readStatus(context));
        assertSame(base, Audio282540_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void everyManagerAnswersExpandAndLoad() throws Exception {
        Object[][] managers = {
            {Audio282540_PlaylistManager.class, "Audio282540"}, {Audio282546_PlaylistManager.class, "Audio282546"},
            {Audio282554_PlaylistManager.class, "Audio282554"}, {Audio282559_PlaylistManager.class, "Audio282559"},
            {Audio282563_PlaylistManager.class, "Audio282563"}, {Audio282566_PlaylistManager.class, "Audio282566"},
        };
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        for (Object[] row : managers) {
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> manager = (Class<? extends IntentService>) row[0];
            String screen = (String) row[1];
            // Each manager's actions and broadcasts start with its screen's own prefix.
            String prefix = "com.elvenix.GeorgesWassouf." + screen + ".PlaylistManager.";
            // One more receiver per manager; their filters do not overlap, so no broadcast is
            // counted twice.
            listen(prefix);
            received.clear();
            Playlist base = base(screen);
            // Called by reflection because the manager here is only a Class.
            ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist",
                    ReflectionHelpers.ClassParameter.from(Playlist.class, base));
            audio.setPlaylist(base);

            run(expand(manager, prefix, screen));
            // AudioService, holding the list the expansion started from, takes the expanded one.
            Playlist expanded = ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist");
            assertSame(screen, expanded, audio.getPlaylist());
            run(job(manager, prefix, "LOAD").putExtra(EXTRA + "FILENAME", screen + "_playlist.json"));

            assertEquals(screen, "PLAYLIST_EXPANDED PLAYLIST_SAVED PLAYLIST_LOADED", actions());
            // received.get(2) is the PLAYLIST_LOADED broadcast, after the expansion's two.
            assertEquals(screen, "com.elvenix.GeorgesWassouf." + screen,
                    received.get(2).getStringExtra(EXTRA + "PLAYLIST_ID"));

            // A file the loader cannot read ends the load as an error, not as one still running.
            received.clear();
            // Overwrites the file the expansion saved, so the next load reads text that is not a
            // playlist.
            OutputStream out = context.openFileOutput(screen + "_playlist.json", Context.MODE_PRIVATE);
            out.write("not a playlist".getBytes("UTF-8"));
            out.close();
            run(job(manager, prefix, "LOAD").putExtra(EXTRA + "FILENAME", screen + "_playlist.json"));
            assertEquals(screen, "PLAYLIST_NOT_LOADED(ERROR_LOADING)", actions());
            // Two managers name the status reader getStatus and the rest readStatus. The lookup
            // matches parameter types exactly, so the type passed is ContextWrapper rather than
            // Application.
            String read = manager == Audio282563_PlaylistManager.class || manager == Audio282566_PlaylistManager.class
                    ? "getStatus" : "readStatus";
            assertEquals(screen, PlaylistStatus.ERROR_LOADING, ReflectionHelpers.callStaticMethod(manager, read,
                    ReflectionHelpers.ClassParameter.from(ContextWrapper.class, context)));
        }
    }
}
