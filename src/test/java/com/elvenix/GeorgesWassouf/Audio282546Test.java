/*
 * Tests Audio282546, whose list joins the tracks of its arrays with an M3U playlist that
 * Audio282546_PlaylistManager fetches and expands. Before each test, setUp serves that playlist
 * and a stream status page on localhost:8765. The tests then open the screen, drive playback, both
 * menus and the row menu, and rotate or restart. They check the rows, the controls, the dialogs,
 * the toasts and the commands the manager was asked for.
 */
package com.elvenix.GeorgesWassouf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio282546 as a person meets it: opened from the launcher's list, its playlist file served by a
 * local stand-in for the radio host (the track arrays name http://localhost:8765/).
 */
public class Audio282546Test extends ScreenHarness<Audio282546> {
    private String m3u = "#EXTM3U\n#EXTINF:100,Song A\na.wav\n";

    public Audio282546Test() {
        super(Audio282546.class, Audio282546_PlaylistManager.class);
    }

    @Before
    public void setUp() throws Exception {
        // 100000 ms is the length the total time shows as 1:40 (100 s = 1 min 40 s).
        duration = 100000;
        // The supplier reads m3u on each request, so appending to the field changes what a Refresh
        // fetches.
        serve(8765, "/Audio282546/playlist.m3u", () -> m3u);
        // Status fields as the info dialog reports them: 5 listeners, 1 for online, 9 peak, 100
        // allowed, 4 unique, 128 kbps and the station title Radio X.
        serve(8765, "/7.html", () -> "<html><body>5,1,9,100,4,128,Radio X</body></html>");
    }

    private boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Titles of every adapter item in order, so a whole list can be compared at once.
     */
    private List<String> rows() {
        RecyclerView list = list();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(item(i).title);
        }
        return titles;
    }

    @Test
    public void opensFromTheLauncherWithItsExpandedListAndGoesUpToIt() {
        open();
        assertEquals("Audio 282546", String.valueOf(screen.getSupportActionBar().getTitle()));
        // Opening asks the manager for LOAD and then EXPAND, in that order.
        assertEquals("[LOAD, EXPAND]", asked.toString());
        // The two tracks from the arrays come first, then Song A from the served playlist.
        assertEquals("[Track 1, Track 2, Song A]", rows().toString());
        assertEquals("No track", text(R.id.track_title));
        goesUpToTheLauncher();
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowTheService() {
        open();
        row(0).performClick();
        run();
        assertTrue(service.isPlaying());
        assertEquals("Track 1", text(R.id.track_title));
        assertEquals("1:40", text(R.id.time_total));
        assertTrue(visible(R.id.pause));
        assertTrue(!visible(R.id.play));
    }

    @Test
    public void theButtonsAndTheSeekBarDriveThePlayer() {
        open();
        // With no row chosen, Play starts the first track.
        click(R.id.play);
        assertEquals("Track 1", service.getTrackTitle());
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(visible(R.id.play));
        click(R.id.next);
        assertEquals("Track 2", text(R.id.track_title));
        // Track 2 is the live stream, so the service reports streaming.
        assertTrue(service.isStreaming());
        click(R.id.prev);
        assertEquals("Track 1", text(R.id.track_title));
        // 61000 ms is 61 s, shown as 1:01.
        seek(61000);
        assertEquals(61000, service.getPosition());
        assertEquals("1:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeFromButtonsAndMenusAndAreKept() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        menu(R.id.shuffle_mode_off);
        // The menu change reaches the service's playlist itself, not only the kept preference.
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
        reopen();
        // Reopened, the menus show the modes chosen before: all songs for repeat, and shuffle off.
        assertTrue(checked(R.id.repeat_mode_all));
        assertTrue(checked(R.id.shuffle_mode_off));
    }

    @Test
    public void theOptionsMenuSharesStopsGoesToTheTrackAndRefreshes() {
        open();
        row(0).performClick();
        run();
        menu(R.id.share);
        assertEquals("Listening to Track 1", shared());
        menu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("No track", text(R.id.track_title));
        // Adds Song B to what the server returns, then Refresh fetches it. The spinning action
        // view is set while the manager works and removed once run() lets it finish.
        m3u += "#EXTINF:100,Song B\nb.wav\n";
        MenuItem refresh = options().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        run();
        assertNull(refresh.getActionView());
        assertEquals("[Track 1, Track 2, Song A, Song B]", rows().toString());
    }

    @Test
    public void theContextMenuShowsTrackInfoSetsSoundsAndShares() throws Exception {
        open();
        choose(1, "Track info");
        lookedUp(screen.loadTask);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The stream's title, a blank line, then the station title from the status page.
        assertEquals("Track 2\n\nRadio X", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMost listeners allowed: 100\nBitrate: 128 kbps",
                ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());
        info.cancel();
        // Keyed by the resolved URL of Song A, so its lookup finds this artist.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/Audio282546/a.wav",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Georges Wassouf");
        choose(2, "Track info");
        lookedUp(screen.loadTask);
        info = ShadowDialog.getLatestDialog();
        assertEquals("Song A", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Georges Wassouf", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is granted ahead of time, so each choice sets its sound without a permission
        // request.
        shadowOf(app).grantPermissions(STORAGE);
        choose(0, "Set as ringtone");
        choose(0, "Set as notification sound");
        choose(0, "Set as alarm sound");
        // Types 1, 2 and 4 are RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, in
        // the order chosen above.
        setsSound("Track 1", "Audio282546", 1);
        setsSound("Track 1", "Audio282546", 2);
        setsSound("Track 1", "Audio282546", 4);
        // setsSound took every start it checked, so nothing else was started.
        assertTrue(started.isEmpty());
        choose(1, "Set as ringtone");
        // Row 1, the stream, is refused as a ringtone.
        assertEquals("A live stream cannot be the ringtone", ShadowToast.getTextOfLatestToast());

        choose(0, "Share");
        assertEquals("Listening to Track 1", shared());
    }

    @Test
    public void aSoundWaitsForTheSettingsGrantAndTheStoragePermission() {
        open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The write-settings app op is denied, so the alarm choice first shows a dialog about it.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(0, "Set as alarm sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        // Only after that dialog is accepted and the settings grant is given does the storage
        // request, code 3, follow.
        allowSettings();
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        grantStorage();
        setsSound("Track 1", "Audio282546", 4);
    }

    @Test
    public void rotationKeepsTrackInfoAndPlaybackAndARestartReloadsTheList() throws Exception {
        open();
        row(0).performClick();
        run();
        choose(1, "Track info");
        lookedUp(screen.loadTask);
        rotate();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Track 2\n\nRadio X", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertTrue(visible(R.id.pause));
        assertEquals("Track 1", text(R.id.track_title));

        stop();
        // While the screen is stopped the service pauses; asked is cleared so that only the
        // restart's commands are counted.
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 1);
        asked.clear();
        restart();
        // The restart asks for LOAD and SAVE, not EXPAND.
        assertEquals("[LOAD, SAVE]", asked.toString());
        assertEquals("[Track 1, Track 2, Song A]", rows().toString());
        // Play is shown because the service was paused while the screen was away.
        assertTrue(visible(R.id.play));
    }

    @Test
    public void aRotationDuringATonesTrackInfoLookupReloadsTheList() {
        open();
        // The lookup never runs, so its request is still pending at the rotation.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        choose(0, "Track info");
        // Made again, the screen asks its manager for the list, which arrives after the dialogs are back.
        rotate();
        assertEquals("[Track 1, Track 2, Song A]", rows().toString());
        // The list is back after the rotation, and the pending info dialog is not showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
