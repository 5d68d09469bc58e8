/*
 * Tests Audio282559, whose list is built straight from its arrays: a bundled tone and a live
 * stream. setUp serves the stream's status page on localhost, and open() points row 1 at that
 * server so that playing, sharing and looking up the stream all reach it. The tests then tap rows,
 * press buttons, use both menus and rotate or restart. They check the controls, the kept modes,
 * the dialogs and the sounds that are set.
 */
package com.elvenix.GeorgesWassouf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio282559 as the launcher opens it, with its AudioService run in place. Its list comes
 * straight from its arrays: a bundled tone and a live stream, whose host stands in on localhost.
 */
public class Audio282559Test extends ScreenHarness<Audio282559> {
    /**
     * Address of the live stream on the local server, set anew before each test.
     */
    private String live;

    public Audio282559Test() {
        super(Audio282559.class);
    }

    @Before
    public void setUp() throws Exception {
        // serve returns the server's base address, and /live is appended for the stream. Status
        // fields: 7 listeners, 1 for online, 20 peak, 300 allowed, 5 unique, 96 kbps, Night radio.
        live = serve(0, "/7.html", () -> "<html><body>7,1,20,300,5,96,Night radio</body></html>") + "/live";
    }

    /** Opens the screen from the launcher and points its stream here. */
    @Override
    protected void open() {
        super.open();
        // This must follow super.open, since row 1 exists only once the list is shown. From here
        // on, the stream URL is the local one.
        item(1).url = live;
    }

    @Test
    public void opensWithTheTracksOfItsArraysAndGoesUpToTheLauncher() {
        open();
        assertEquals("Audio 282559", screen.getSupportActionBar().getTitle());
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("Track 1", text(row(0), R.id.row_title));
        assertEquals("Live stream", text(row(1), R.id.row_description));
        // Nothing to expand: no playlist manager runs.
        assertTrue(started.isEmpty());
        assertEquals("No track", text(R.id.track_title));

        goesUpToTheLauncher();
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheService() {
        open();
        // Row 0 plays as Track 1, 3000 ms long, shown as 0:03.
        tapPlays(0, "Track 1", 3000, "0:03");

        click(R.id.pause);
        blinksWhilePaused();
    }

    @Test
    public void theButtonsAndTheSeekBarDriveThePlayer() {
        open();
        // Track 1, then Track 2, with 5000 ms shown as 0:05.
        buttonsDriveThePlayer("Track 1", "Track 2", 5000, "0:05");
    }

    @Test
    public void shuffleAndRepeatChangeFromTheIndicatorsAndTheMenusAndAreKept() {
        open();
        ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        // The filter before any change marks shuffle off. It must differ while shuffle is on and
        // match again once shuffle is off.
        ColorFilter off = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", mode("PLAYLIST_MODE"));
        assertNotEquals(off, shuffle.getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // A single tap from the start sets repeat to one track.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals("ALL_TRACKS", mode("REPEAT_MODE"));
        assertEquals(off, shuffle.getColorFilter());
        // The next visit starts with the kept modes.
        reopen();
        assertTrue(checked(R.id.repeat_mode_all));
        assertTrue(checked(R.id.shuffle_mode_off));
    }

    @Test
    public void theOptionsMenuSharesAndStopsAndHasNothingToRefresh() {
        open();
        assertNull(options().findItem(R.id.refresh));
        menu(R.id.share);
        // Nothing plays yet, so only the artist is named.
        assertEquals("Listening to Georges Wassouf", shared());
        row(1).performClick();
        run();
        menu(R.id.share);
        // Once the stream plays, its title and the local URL are shared.
        assertEquals("Listening to Track 2 " + live, shared());
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("No track", text(R.id.track_title));
        menu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheStreamsStatusAndTheTonesOwnTexts() throws Exception {
        open();
        // Holding the lookup lets its ProgressDialog be seen before the result arrives.
        hold();
        choose(1, "Track info");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        View info = lookedUp(screen.infoTask);
        // The stream title, a blank line, then the station title; the listener line joins the 7
        // listeners with their 5 unique.
        assertEquals("Track 2\n\nNight radio", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 7 (5 unique)"));
        ShadowDialog.getLatestDialog().cancel();

        choose(0, "Track info");
        info = lookedUp(screen.infoTask);
        assertEquals("Track 1", text(info, R.id.title_text));
        assertEquals("Bundled tone", text(info, R.id.description_text));
        // The tone has no stream status, so that section is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The pending item is cleared once its dialog shows.
        assertNull(screen.pendingTrackInfoItem);
    }

    @Test
    public void theRowMenuSetsSoundsOnceAllowedAndShares() {
        open();
        // Write-settings is denied and a storage rationale is due, so the alarm choice first
        // passes both dialogs and then the storage grant.
        writeSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        choose(0, "Set as alarm sound");
        allowedByDialogs();
        grantStorage();
        setsSound("Track 1", "Audio282559", RingtoneManager.TYPE_ALARM);

        choose(0, "Set as notification sound");
        // Setup is done, so the next choice starts at once with RINGTONE_TYPE 2, which is
        // TYPE_NOTIFICATION.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, started.remove(0).getIntExtra(SOUND + "RINGTONE_TYPE", 0));
        choose(1, "Set as ringtone");
        assertEquals("A live stream cannot be the ringtone", ShadowToast.getTextOfLatestToast());
        choose(1, "Share");
        assertEquals("Listening to Track 2 " + live, shared());
    }

    @Test
    public void rotationKeepsTheDialogsAndTheControlsAndRestartKeepsFollowingTheService() throws Exception {
        open();
        hold();
        choose(1, "Track info");
        // Rotating while the lookup is held brings the ProgressDialog back. A second rotation
        // after the result keeps the info dialog with the station title.
        rotate();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals("Track 2\n\nNight radio", text(lookedUp(screen.infoTask), R.id.title_text));
        rotate();
        assertEquals("Track 2\n\nNight radio", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
        ShadowDialog.getLatestDialog().cancel();

        row(0).performClick();
        run();
        // Playback survives rotation. Next then moves to Track 2, which the restarted screen shows
        // and marks as the active row.
        rotate();
        assertEquals("Track 1", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.next);
        stop();
        restart();
        assertEquals("Track 2", text(R.id.track_title));
        assertTrue(row(1).isActivated());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aTrackInfoLookupOfTheToneSurvivesARotationWhileTheListStillLoads() {
        open();
        // The lookup never runs, so it is still pending when the new screen finds the list
        // loading.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        choose(0, "Track info");
        // The list's manager is loading when the screen is made again, so it has no playlist yet.
        app.getSharedPreferences("com.elvenix.GeorgesWassouf.Audio282559.PlaylistManager", 0).edit()
                .putString("STATUS", "LOADING").commit();
        rotate();
        // The pending info dialog is not shown again, and the screen stays open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.isFinishing());
    }
}
