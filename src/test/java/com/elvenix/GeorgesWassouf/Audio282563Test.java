/*
 * Tests Audio282563, whose list comes from Audio282563_PlaylistManager. openSaved writes a
 * twenty-track playlist file before opening, so most tests start from a saved list. That list
 * holds a tone, remote files and a live stream on a local host whose status page setUp serves. The
 * tests play tracks, change modes, use both menus, look up track info, set sounds and rotate or
 * restart. They check that the list, the dialogs and the scroll position are kept.
 */
package com.elvenix.GeorgesWassouf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Audio282563 as the launcher opens it, with its AudioService and PlaylistManager run in place. */
public class Audio282563Test extends ScreenHarness<Audio282563> {
    /**
     * Base address of the local server with a trailing slash, so track names are appended
     * directly.
     */
    private String host;

    public Audio282563Test() {
        super(Audio282563.class, Audio282563_PlaylistManager.class);
    }

    @Before
    public void setUp() throws Exception {
        // A stream host on localhost whose status page names the show.
        host = serve(0, "/7.html", () -> "<html><body>12,1,30,500,9,128,Evening show</body></html>") + "/";
    }

    /** Opens the screen with the playlist an earlier visit saved: a bundled tone, a remote file, a live stream, more songs. */
    private void openSaved() throws Exception {
        // Four parallel arrays of 20 entries: URL, title, description and kind. Every entry starts
        // as a remote file named by its number; for example, index 4 is host + 5.wav titled Track
        // 5.
        String[][] tracks = new String[4][20];
        for (int i = 0; i < 20; i++) {
            tracks[0][i] = host + (i + 1) + ".wav";
            tracks[1][i] = "Track " + (i + 1);
            tracks[2][i] = "Song";
            tracks[3][i] = "file";
        }
        // Row 0 becomes the bundled tone and row 2 the live stream called Radio; twenty rows give
        // the list room to scroll.
        tracks[0][0] = "tone1.wav";
        tracks[3][0] = "asset";
        tracks[0][2] = host + "live";
        tracks[1][2] = "Radio";
        tracks[3][2] = "stream";
        Playlist playlist = new Playlist.PlaylistExpander(Audio282563.class.getName(), "Saved")
                .addTracks(tracks[0], tracks[1], tracks[2], tracks[3]).build();
        // Saved under the file name the screen's manager loads, so open() finds the list already
        // built.
        new Playlist.PlaylistLoader(playlist).save(app, "Audio282563_playlist.json");
        open();
    }

    @Test
    public void opensWithTheExpandedPlaylistAndGoesUpToTheLauncher() {
        // Opened without openSaved, so there is no saved playlist.
        launch(Audio282563.class);
        shadowOf(Looper.getMainLooper()).idle();
        // LOAD finds no saved playlist, so the screen asks for EXPAND and spins Refresh meanwhile.
        deliver(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        // While the expansion runs, Refresh carries an action view; run() lets the expansion
        // finish and the view is removed.
        assertNotNull(MenuItemCompat.getActionView(options().findItem(R.id.refresh)));
        run();
        assertNull(MenuItemCompat.getActionView(options().findItem(R.id.refresh)));
        assertEquals("Track 1", text(row(0), R.id.row_title));
        assertEquals("Remote file", text(row(1), R.id.row_description));

        goesUpToTheLauncher();
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheService() throws Exception {
        openSaved();
        tapPlays(0, "Track 1", 3000, "0:03");
        // The seek bar's progress uses the same milliseconds as the track length.
        assertEquals(3000, ((android.widget.SeekBar) screen.findViewById(R.id.seekbar)).getProgress());

        click(R.id.pause);
        blinksWhilePaused();
    }

    @Test
    public void theButtonsAndTheSeekBarDriveThePlayer() throws Exception {
        openSaved();
        buttonsDriveThePlayer("Track 1", "Track 2", 5000, "0:05");
    }

    @Test
    public void shuffleAndRepeatChangeFromTheIndicatorsAndTheMenusAndAreKept() throws Exception {
        openSaved();
        ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        ColorFilter off = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", mode("PLAYLIST_MODE"));
        assertNotEquals(off, shuffle.getColorFilter());
        assertTrue(checked(R.id.shuffle_mode_on));

        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", mode("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // The repeat icon switches to its repeat-one drawable, and back to the plain one for all
        // tracks.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals("ALL_TRACKS", mode("REPEAT_MODE"));
        assertEquals("SEQUENTIAL", mode("PLAYLIST_MODE"));
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(off, shuffle.getColorFilter());
        assertTrue(checked(R.id.repeat_mode_all));
        assertTrue(checked(R.id.shuffle_mode_off));
    }

    @Test
    public void theOptionsMenuSharesStopsAndRefreshes() throws Exception {
        openSaved();
        menu(R.id.share);
        assertEquals("Listening to Georges Wassouf", shared());
        row(1).performClick();
        run();
        menu(R.id.share);
        // Row 1's share text carries host + 2.wav.
        assertEquals("Listening to Track 2 " + host + "2.wav", shared());
        menu(R.id.stop);
        assertTrue(service.isStopped());
        menu(R.id.share);
        // After stop, Share still names the last track.
        assertEquals("Listening to Track 2 " + host + "2.wav", shared());
        menu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        // Refresh from the menu spins until run() completes it, and the manager's status ends as
        // SAVED.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(MenuItemCompat.getActionView(options().findItem(R.id.refresh)));
        run();
        assertNull(MenuItemCompat.getActionView(options().findItem(R.id.refresh)));
        assertEquals(PlaylistStatus.SAVED, Audio282563_PlaylistManager.getStatus(screen));
    }

    @Test
    public void trackInfoShowsWhatTheLookupFoundAndCancelsWithItsProgressDialog() throws Exception {
        openSaved();
        hold();
        choose(2, "Track info");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        View info = lookedUp(screen.mPendingInfoTask);
        // Row 2 is the stream: its title, a blank line and the show name from the status page.
        // Streams have no artist line.
        assertEquals("Radio\n\nEvening show", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        ShadowDialog.getLatestDialog().cancel();

        ShadowMediaMetadataRetriever.addMetadata(host + "2.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Georges Wassouf");
        choose(1, "Track info");
        info = lookedUp(screen.mPendingInfoTask);
        assertEquals("Track 2", text(info, R.id.title_text));
        assertEquals("Georges Wassouf", text(info, R.id.artist_text));
        // Song is the description openSaved gives every remote file.
        assertEquals("Song", text(info, R.id.description_text));
        ShadowDialog.getLatestDialog().cancel();

        // Cancelling the ProgressDialog before the held lookup runs cancels the task and clears
        // mGettingTrackInfo. The latest dialog stays the progress one, so no info dialog opens
        // afterwards.
        hold();
        choose(2, "Track info");
        ProgressTask lookup = screen.mPendingInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        run();
        assertTrue(lookup.isCancelled());
        assertNull(screen.mGettingTrackInfo);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void theRowMenuSetsSoundsOnceAllowedAndShares() throws Exception {
        openSaved();
        // Write-settings is denied and a rationale is due, so the notification choice passes both
        // dialogs before asking for storage.
        writeSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(0, "Set as notification sound");
        allowedByDialogs();
        assertEquals(STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        grantStorage();
        // Storage is granted but not mounted, so the sound is refused with this toast.
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is mounted now and the earlier grants still hold, so the alarm is set straight
        // away.
        choose(0, "Set as alarm sound");
        setsSound("Track 1", "Audio282563", RingtoneManager.TYPE_ALARM);
        choose(2, "Set as ringtone");
        assertEquals("A live stream cannot be the ringtone", ShadowToast.getTextOfLatestToast());

        choose(1, "Share");
        assertEquals("Listening to Track 2 " + host + "2.wav", shared());
        // A device without telephony offers no ringtone.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With null, choose is used only for the titles it returns; without telephony, Set as
        // ringtone is not among them.
        assertFalse(choose(0, null).contains("Set as ringtone"));
    }

    @Test
    public void rotationKeepsTheDialogsAndRestartKeepsThePlaylistAndItsPosition() throws Exception {
        openSaved();
        ShadowMediaMetadataRetriever.addMetadata(host + "2.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Georges Wassouf");
        choose(1, "Track info");
        lookedUp(screen.mPendingInfoTask);
        // The info dialog shown before rotating is owned by the new screen and still holds the
        // artist.
        rotate();
        assertEquals(screen, ShadowDialog.getLatestDialog().getOwnerActivity());
        assertEquals("Georges Wassouf", text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.artist_text));
        ShadowDialog.getLatestDialog().cancel();

        hold();
        choose(2, "Track info");
        // Rotated while the lookup is held, the new screen shows the ProgressDialog again and then
        // the lookup's result.
        rotate();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(screen, ShadowDialog.getLatestDialog().getOwnerActivity());
        assertEquals("Radio\n\nEvening show", text(lookedUp(screen.mPendingInfoTask), R.id.title_text));
        ShadowDialog.getLatestDialog().cancel();

        // Stop saves the playlist, restart reloads it; the list position is kept for the next visit.
        RecyclerView list = list();
        // Scrolling to row 12 makes the first fully visible row greater than 0, so the later
        // equality cannot pass by default.
        list.scrollToPosition(12);
        int top = ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        Object first = item(0);
        stop();
        restart();
        AudioItem reloaded = item(0);
        // Stop saved the playlist and restart read it back, so the items are new objects with the
        // same titles.
        assertNotSame(first, reloaded);
        assertEquals("Track 1", reloaded.title);
        // The next visit scrolls the list back to the same top row.
        reopen();
        assertTrue(top > 0);
        assertEquals(top, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }
}
