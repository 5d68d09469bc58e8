/*
 * Drives the Audio282540 screen the way a person would: open it from the launcher, tap rows, press
 * the player buttons, pick options and row-menu entries, then rotate and restart. Each test reads
 * the shared screen, service and app fields once run() has let the action take effect. It then
 * compares list texts, toasts, kept modes and dialogs. Row 0 is a bundled tone and row 2 a remote
 * file on localhost:8765, so info lookups, sound setting and sharing are checked for both kinds.
 */
package com.elvenix.GeorgesWassouf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Audio282540 as the launcher opens it, with its AudioService and SetRingtoneService run in place. */
public class Audio282540Test extends ScreenHarness<Audio282540> {
    public Audio282540Test() {
        super(Audio282540.class, SetRingtoneService.class);
    }

    @Test
    public void opensWithItsTracksAndGoesUpToTheLauncher() {
        open();
        assertEquals(screen.getString(R.string.Audio282540_activity_title), screen.getSupportActionBar().getTitle());
        assertEquals("Track 1", text(row(0), R.id.row_title));
        assertEquals("Remote file", text(row(2), R.id.row_description));
        // Its tracks are a bundled tone and a remote file: nothing to expand, so no Refresh.
        assertNull(options().findItem(R.id.refresh));

        goesUpToTheLauncher();
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheService() {
        open();
        // Row 1 should play as Track 2 with a 2000 ms length, shown as 0:02 (2000 / 1000 = 2 s).
        tapPlays(1, "Track 2", 2000, "0:02");
        // Another row tapped while one plays takes over the player and the bar.
        row(0).performClick();
        run();
        assertEquals("Track 1", service.getCurrentItem().title);
        assertEquals("Track 1", text(R.id.track_title));
        // The pause reaches the service directly, as a start command carrying its own pause
        // action, not through the screen's button. The next check therefore proves the screen
        // follows a change made elsewhere.
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 1);
        run();
        blinksWhilePaused();
    }

    @Test
    public void theButtonsAndTheSeekBarDriveThePlayer() {
        open();
        // Away from the player, Next and Previous move the list's selection.
        click(R.id.next);
        // With no row selected yet, the first Next selects row 0.
        assertTrue(row(0).isActivated());
        // The second Next moves the selection to row 1, which is why the player checks start from
        // Track 2 and step to Track 3 (7000 ms, 0:07).
        click(R.id.next);
        buttonsDriveThePlayer("Track 2", "Track 3", 7000, "0:07");
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenusAreKeptAndToasted() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // mode() reads the kept preference, so SHUFFLE is stored as soon as the indicator is
        // tapped, before anything plays.
        assertEquals("SHUFFLE", mode("PLAYLIST_MODE"));
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // Repeat cycles with each tap: the first tap gives the current song, the second gives all
        // songs.
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", mode("REPEAT_MODE"));
        // Starting playback hands the kept modes to the service, which the next two lines check.
        click(R.id.play);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_single);
        assertEquals("SEQUENTIAL", mode("PLAYLIST_MODE"));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // Kept: the menus show them checked, and the screen opened again starts with them.
        assertTrue(checked(R.id.repeat_mode_single));
        assertTrue(checked(R.id.shuffle_mode_off));
        reopen();
        // Reopened at ONE_TRACK, a single tap moves on to all songs. A screen that had lost the
        // mode would start from the beginning of the cycle and toast the current-song message
        // instead.
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareStopAndGoToCurrentTrackFromTheMenu() {
        open();
        // With nothing playing, the shared text names only Georges Wassouf; once row 2 plays, it
        // carries the track title and its URL.
        menu(R.id.share);
        assertEquals("Listening to Georges Wassouf", shared());
        row(2).performClick();
        run();
        menu(R.id.share);
        assertEquals("Listening to Track 3 http://localhost:8765/Audio282540/track3.wav", shared());
        menu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
        // Stop resets the controls: Play shows again and the elapsed time returns to 0:00.
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void trackInfoShowsABundledTrackAndTheTagsOfARemoteOne() throws Exception {
        // Registered under the remote track's URL before opening, so the lookup for row 2 finds
        // this album tag.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/Audio282540/track3.wav",
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Al Hawa Sultan");
        open();
        choose(0, "Track info");
        View info = lookedUp(screen.infoTask);
        assertEquals("Track 1", text(info, R.id.title_text));
        assertEquals("Bundled tone", text(info, R.id.description_text));
        // The bundled tone has no album, so its album row is hidden rather than left empty.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        ShadowDialog.getLatestDialog().cancel();

        choose(2, "Track info");
        info = lookedUp(screen.infoTask);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Track 3", text(info, R.id.title_text));
        assertEquals("Al Hawa Sultan", text(info, R.id.album_text));
        // Once the dialog shows, the screen no longer holds the chosen item as pending.
        assertNull(screen.pendingItem);
    }

    @Test
    public void aTrackBecomesTheRingtoneNotificationOrAlarmSoundAndIsShared() {
        // Setting a sound needs mounted external storage and a MIME type for the .wav file, and
        // both are supplied here.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        open();
        // The storage permission is asked for first; the answer sets the sound.
        choose(0, "Set as alarm sound");
        // Request code 3 is the storage permission request; until it is answered, no alarm sound
        // is set.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        grantStorage();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // Storage is granted by now, so later choices set their sound at once.
        choose(1, "Set as ringtone");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        choose(1, "Set as notification sound");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        choose(2, "Share");
        assertEquals("Listening to Track 3 http://localhost:8765/Audio282540/track3.wav", shared());
    }

    @Test
    public void rotationAndRestartKeepTheTrackAndTheOpenTrackInfo() throws Exception {
        open();
        row(0).performClick();
        run();
        choose(1, "Track info");
        lookedUp(screen.infoTask);
        // After rotation the new screen shows the playing track and Pause. The open info dialog
        // now belongs to it and keeps the looked-up title.
        rotate();
        assertEquals("Track 1", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(screen, ShadowDialog.getLatestDialog().getOwnerActivity());
        assertEquals("Track 2", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));

        stop();
        // While the screen is stopped, the service skips to the next track. On restart the screen
        // shows Track 2, so it follows the service's state rather than its own.
        service.onStartCommand(new Intent(service.getNextAction()), 0, 1);
        restart();
        assertEquals("Track 2", text(R.id.track_title));
        assertFalse(service.isStopped());
    }

    @Test
    public void aTrackInfoLookupRestartsAfterARotationWhileTheListStillLoads() {
        open();
        // A no-op executor keeps the lookup from ever running, so the info request is still
        // pending when the screen is made again.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        choose(0, "Track info");
        // The list's manager is loading when the screen is made again, so it has no playlist yet.
        app.getSharedPreferences("com.elvenix.GeorgesWassouf.Audio282540.PlaylistManager", 0).edit()
                .putString("STATUS", "LOADING").commit();
        rotate();
        // The new screen gets no playlist while STATUS reads LOADING, so the Track 1 title must
        // come from what the screen kept across the rotation.
        assertEquals("Track 1", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
    }
}
