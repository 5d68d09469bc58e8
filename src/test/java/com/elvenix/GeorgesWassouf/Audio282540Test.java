package com.elvenix.GeorgesWassouf;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.webkit.MimeTypeMap;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Audio282540 as the launcher opens it, with its AudioService and SetRingtoneService run in place. */
@RunWith(RobolectricTestRunner.class)
public class Audio282540Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<Audio282540> controller;
    private Audio282540 screen;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    /** Its receivers go, so they hear no broadcast of the tests that follow (LocalBroadcastManager outlives a test). */
    @After
    public void tearDown() {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        service.onDestroy();
    }

    /** Taps the screen's row in the launcher and starts what the tap asks for. */
    private void open() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        int row = Arrays.asList(MainActivity.SCREENS).indexOf(Audio282540.class);
        ((ListView) launcher.findViewById(R.id.list)).performItemClick(null, row, row);
        controller = Robolectric.buildActivity(Audio282540.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        run();
    }

    /** Runs posted work and hands AudioService the intents sent to it, until all is done. */
    private void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Menu menu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private View row(int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsTracksAndGoesUpToTheLauncher() {
        open();
        assertEquals(screen.getString(R.string.Audio282540_activity_title), screen.getSupportActionBar().getTitle());
        assertEquals("Track 1", text(row(0), R.id.row_title));
        assertEquals("Remote file", text(row(2), R.id.row_description));
        // Its tracks are a bundled tone and a remote file: nothing to expand, so no Refresh.
        assertNull(menu().findItem(R.id.refresh));

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    private void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private String shown(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheService() {
        open();
        row(1).performClick();
        run();
        assertTrue(service.isPlaying());
        assertEquals("Track 2", shown(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("0:10", shown(R.id.time_total));
        assertTrue(row(1).isActivated());
        idleFor(2000);
        assertEquals("0:02", shown(R.id.time_current));

        service.onStartCommand(new Intent(service.getPauseAction()), 0, 1);
        run();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View elapsed = screen.findViewById(R.id.time_current);
        int before = elapsed.getVisibility();
        idleFor(500);
        assertTrue(before != elapsed.getVisibility());
    }

    @Test
    public void theButtonsAndTheSeekBarDriveThePlayer() {
        open();
        // Away from the player, Next and Previous move the list's selection.
        click(R.id.next);
        assertTrue(row(0).isActivated());
        click(R.id.next);
        click(R.id.play);
        assertEquals("Track 2", service.getCurrentItem().title);
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Track 3", shown(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track 2", service.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        run();
        assertEquals(7000, service.getPosition());
        assertEquals("0:07", shown(R.id.time_current));
    }

    private String mode(String key) {
        return app.getSharedPreferences("com.elvenix.GeorgesWassouf.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenusAreKeptAndToasted() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", mode("PLAYLIST_MODE"));
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", mode("REPEAT_MODE"));
        click(R.id.play);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals("SEQUENTIAL", mode("PLAYLIST_MODE"));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // Kept: the menus show them checked, and the screen opened again starts with them.
        screen.invalidateOptionsMenu();
        run();
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
        controller.pause().stop().destroy();
        open();
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    }

    private String shared() {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareStopAndGoToCurrentTrackFromTheMenu() {
        open();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Georges Wassouf", shared());
        row(2).performClick();
        run();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Track 3 http://localhost:8765/Audio282540/track3.wav", shared());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.stop);
        run();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", shown(R.id.time_current));
    }

    /** Long-presses a row and picks the item of its context menu that has the title. */
    private void choose(int index, String title) {
        assertTrue(row(index).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                shadowOf(menu).clickOnItem(i);
                run();
                return;
            }
        }
        throw new AssertionError(title + " is not in the menu");
    }

    /** Lets the track-info lookup finish and returns the dialog it opens. */
    private Dialog trackInfo() throws Exception {
        ProgressTask<?, ?> task = screen.infoTask;
        if (task != null) {
            task.get(20, SECONDS);
        }
        run();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoShowsABundledTrackAndTheTagsOfARemoteOne() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/Audio282540/track3.wav",
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Al Hawa Sultan");
        open();
        choose(0, "Track info");
        Dialog dialog = trackInfo();
        assertEquals("Track 1", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Bundled tone", text(dialog.getWindow().getDecorView(), R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        dialog.cancel();

        choose(2, "Track info");
        dialog = trackInfo();
        assertTrue(dialog.isShowing());
        assertEquals("Track 3", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Al Hawa Sultan", text(dialog.getWindow().getDecorView(), R.id.album_text));
        assertNull(screen.pendingItem);
    }

    @Test
    public void aTrackBecomesTheRingtoneNotificationOrAlarmSoundAndIsShared() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        open();
        // The storage permission is asked for first; the answer sets the sound.
        choose(0, "Set as alarm sound");
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(3,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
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
        trackInfo();
        controller.recreate();
        screen = controller.get();
        run();
        assertEquals("Track 1", shown(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(screen, ShadowDialog.getLatestDialog().getOwnerActivity());
        assertEquals("Track 2", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));

        controller.pause().stop();
        service.onStartCommand(new Intent(service.getNextAction()), 0, 1);
        controller.restart().resume();
        run();
        assertEquals("Track 2", shown(R.id.track_title));
        assertFalse(service.isStopped());
    }
}
