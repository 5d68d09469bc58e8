/*
 * Exercises AudioService directly through onStartCommand, with a playlist built from the
 * Audio282540 resource arrays: two bundled tones and then a remote file on localhost.
 * ShadowMediaPlayer gives every source a one-second length. A local receiver records each state,
 * track or error broadcast as its state extra, or as its action suffix when there is none, so
 * heard reads like [TRACK_CHANGED, Preparing, Playing]. send delivers one command and idles the
 * main looper, so the player's callbacks run before the assertions.
 */
package com.elvenix.GeorgesWassouf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The remote track's URL; the exception added in the error test is keyed to it, so it is track
     * index 2 that fails.
     */
    private static final String REMOTE = "http://localhost:8765/Audio282540/track3.wav";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<String>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every data source, the bundled tones' file descriptors included, lasts one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Screen 282540: two bundled tones, then a remote file.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // The id set here is passed again as EXTRA_PLAYLIST_ID in the last test.
        expander.storageKey = "Audio282540/playlist_768670_532887_282540";
        expander.id = "com.elvenix.GeorgesWassouf.Audio282540";
        playlist = expander.withResources(context, R.array.Audio282540_track_files, R.array.Audio282540_track_titles,
                R.array.Audio282540_track_descriptions, R.array.Audio282540_track_types).build();
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Strips the broadcast prefix, so an action ending in broadcast.TRACK_CHANGED is
                // recorded as TRACK_CHANGED.
                String action = intent.getAction().replace("com.elvenix.GeorgesWassouf.broadcast.", "");
                String state = intent.getStringExtra(AudioService.EXTRA_STATE);
                heard.add(state != null ? state : action);
            }
        }, filter());
    }

    private static IntentFilter filter() {
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        return filter;
    }

    private void send(String action, int index) {
        // Commands that need no track are sent with index -1.
        service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playPausesAndStopsTheChosenTrack() {
        send(service.getPlayAction(), 1);
        assertEquals("[TRACK_CHANGED, Preparing, Playing]", heard.toString());
        assertEquals("Track 2", service.getTrackTitle());
        assertEquals(1, playlist.getCurrentIndex());
        // 1000 ms, the length the media info provider gives every source.
        assertEquals(1000, service.getDuration());
        assertFalse(service.isStreaming());

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // Stopping also drops the current track, and the state is mirrored on the playlist's
        // playerState.
        assertFalse(service.hasTrack());
        assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals("Track 2", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        send(service.getPreviousAction(), -1);
        assertEquals("Track 1", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void atATracksEndTheRepeatModeChoosesTheNext() {
        // Each mode is an ordinal into Playlist.RepeatMode. Mode 0 moves track 0 on to 1 and stops
        // after the last track, 2; mode 1 replays track 1; mode 2 wraps from 2 to 0.
        int[][] cases = { // repeat mode, track played, track after its end (-1: stopped)
                {0, 0, 1}, {0, 2, -1}, {1, 1, 1}, {2, 2, 0}};
        for (int[] c : cases) {
            service.setRepeatMode(Playlist.RepeatMode.values()[c[0]]);
            send(service.getPlayAction(), c[1]);
            // 1100 ms runs past the 1000 ms track, so completion fires and the repeat mode picks
            // what follows.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            assertEquals(c[2] == -1, service.isStopped());
            if (c[2] != -1) {
                assertEquals(c[2], playlist.getCurrentIndex());
                assertTrue(service.isPlaying());
            }
        }
    }

    @Test
    public void aPlayerErrorReachesTheScreensAsError() {
        // The exception is tied to the remote URL's data source, so it is raised when track 2 is
        // prepared.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
        send(service.getPlayAction(), 2);
        assertEquals("ERROR", heard.get(heard.size() - 1));
        assertTrue(service.isStopped());
    }

    /**
     * With no playlist, a PLAY carrying another playlist's id and a load PendingIntent makes the
     * service send that intent. It plays track 1 only after onPlaylistLoaded hands the playlist
     * over.
     */
    @Test
    public void aPlayForAnotherPlaylistLoadsItAndPlaysWhenTheManagerHandsItOver() {
        service.setPlaylist(null);
        // Manager is just the class name of the started intent; only the started action is
        // checked.
        Intent load = new Intent("LOAD").setClassName(context, "Manager");
        Intent play = new Intent(service.getPlayAction())
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(context, 0, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        // Robolectric records the sent PendingIntent as a started service, so its action can be
        // read here.
        assertEquals("LOAD", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        // Static hand-over; idling then runs the deferred play.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(playlist, service.getPlaylist());
        assertEquals("Track 2", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }
}
