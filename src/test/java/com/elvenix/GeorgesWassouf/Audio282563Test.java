package com.elvenix.GeorgesWassouf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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

/** Audio282563 as the launcher opens it, with its AudioService and PlaylistManager run in place. */
@RunWith(RobolectricTestRunner.class)
public class Audio282563Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String host;
    /** Keeps the status page from answering until it counts down. */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    private AudioService service;
    private Audio282563_PlaylistManager manager;
    private final List<Intent> started = new ArrayList<>();
    private ActivityController<Audio282563> controller;
    private Audio282563 screen;

    @Before
    public void setUp() throws Exception {
        // A stream host on localhost whose status page names the show.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                hold.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            byte[] body = "<html><body>12,1,30,500,9,128,Evening show</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        host = "http://localhost:" + server.getAddress().getPort() + "/";
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        manager = Robolectric.buildService(Audio282563_PlaylistManager.class).create().get();
    }

    @After
    public void tearDown() {
        hold.countDown();
        server.stop(0);
        // Broadcasts go through one LocalBroadcastManager for all tests: the screen leaves it.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        service.onDestroy();
    }

    /** The playlist an earlier visit saved: a bundled tone, a remote file, a live stream, more songs. */
    private void saved() throws Exception {
        String[][] tracks = new String[4][20];
        for (int i = 0; i < 20; i++) {
            tracks[0][i] = host + (i + 1) + ".wav";
            tracks[1][i] = "Track " + (i + 1);
            tracks[2][i] = "Song";
            tracks[3][i] = "file";
        }
        tracks[0][0] = "tone1.wav";
        tracks[3][0] = "asset";
        tracks[0][2] = host + "live";
        tracks[1][2] = "Radio";
        tracks[3][2] = "stream";
        Playlist playlist = new Playlist.PlaylistExpander(Audio282563.class.getName(), "Saved")
                .addTracks(tracks[0], tracks[1], tracks[2], tracks[3]).build();
        new Playlist.PlaylistLoader(playlist).save(app, "Audio282563_playlist.json");
    }

    /** Taps the screen's row in the launcher and starts what the tap asks for. */
    private void open() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        int row = Arrays.asList(MainActivity.SCREENS).indexOf(Audio282563.class);
        ((ListView) launcher.findViewById(R.id.list)).performItemClick(null, row, row);
        controller = Robolectric.buildActivity(Audio282563.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
    }

    /** Runs posted work and hands the services the intents sent to them, until all is done. */
    private void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (intent.getComponent().getClassName().equals(Audio282563_PlaylistManager.class.getName())) {
                manager.onHandleIntent(intent);
            } else {
                started.add(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private boolean checked(int id) {
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return menu().findItem(id).isChecked();
    }

    private String share(int id) {
        shadowOf(screen).clickMenuItem(id);
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Long-presses the row and chooses the item titled so; gives the items the menu offered. */
    private List<String> contextMenu(int index, String item) {
        row(index).performLongClick();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItemAtPosition(i).toString());
        }
        if (item != null) {
            items.performItemClick(null, titles.indexOf(item), 0);
        } else {
            ShadowDialog.getLatestDialog().dismiss();
        }
        return titles;
    }

    /** Waits for the track info lookup and gives the dialog that shows what it found. */
    private View lookedUp() throws Exception {
        if (screen.mPendingInfoTask != null) {
            screen.mPendingInfoTask.get(20, TimeUnit.SECONDS);
        }
        run();
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    /** Presses OK in the dialog that says the message. */
    private void ok(String message) {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, text(dialog.getWindow().getDecorView(), android.R.id.message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
    }

    private void rotate() {
        controller.recreate();
        screen = controller.get();
        run();
    }

    private Menu menu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** The track list, as laid out on the screen. */
    private RecyclerView list() {
        shadowOf(Looper.getMainLooper()).idle();
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int index) {
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTheExpandedPlaylistAndGoesUpToTheLauncher() {
        open();
        shadowOf(Looper.getMainLooper()).idle();
        // LOAD finds no saved playlist, so the screen asks for EXPAND and spins Refresh meanwhile.
        manager.onHandleIntent(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(MenuItemCompat.getActionView(menu().findItem(R.id.refresh)));
        run();
        assertNull(MenuItemCompat.getActionView(menu().findItem(R.id.refresh)));
        assertEquals("Track 1", text(row(0), R.id.row_title));
        assertEquals("Remote file", text(row(1), R.id.row_description));

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheService() throws Exception {
        saved();
        open();
        run();
        row(0).performClick();
        run();
        assertTrue(service.isPlaying());
        assertEquals("Track 1", text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(row(0).isActivated());
        idleFor(3000);
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());

        click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View elapsed = screen.findViewById(R.id.time_current);
        int shown = elapsed.getVisibility();
        idleFor(500);
        assertTrue(shown != elapsed.getVisibility());
    }

    @Test
    public void theButtonsAndTheSeekBarDriveThePlayer() throws Exception {
        saved();
        open();
        run();
        click(R.id.play);
        assertEquals("Track 1", service.getCurrentItem().title);
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Track 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track 1", service.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        run();
        assertEquals(5000, service.getPosition());
        assertEquals("0:05", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeFromTheIndicatorsAndTheMenusAndAreKept() throws Exception {
        saved();
        open();
        run();
        SharedPreferences modes = app.getSharedPreferences("com.elvenix.GeorgesWassouf.AudioActivity", 0);
        ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        ColorFilter off = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertNotEquals(off, shuffle.getColorFilter());
        assertTrue(checked(R.id.shuffle_mode_on));

        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(off, shuffle.getColorFilter());
        assertTrue(checked(R.id.repeat_mode_all));
        assertTrue(checked(R.id.shuffle_mode_off));
    }

    @Test
    public void theOptionsMenuSharesStopsAndRefreshes() throws Exception {
        saved();
        open();
        run();
        assertEquals("Listening to Georges Wassouf", share(R.id.share));
        row(1).performClick();
        run();
        assertEquals("Listening to Track 2 " + host + "2.wav", share(R.id.share));
        shadowOf(screen).clickMenuItem(R.id.stop);
        run();
        assertTrue(service.isStopped());
        assertEquals("Listening to Track 2 " + host + "2.wav", share(R.id.share));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(MenuItemCompat.getActionView(menu().findItem(R.id.refresh)));
        run();
        assertNull(MenuItemCompat.getActionView(menu().findItem(R.id.refresh)));
        assertEquals(PlaylistStatus.SAVED, Audio282563_PlaylistManager.getStatus(screen));
    }

    @Test
    public void trackInfoShowsWhatTheLookupFoundAndCancelsWithItsProgressDialog() throws Exception {
        saved();
        open();
        run();
        contextMenu(2, "Track info");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        View info = lookedUp();
        assertEquals("Radio\n\nEvening show", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        ShadowDialog.getLatestDialog().cancel();

        ShadowMediaMetadataRetriever.addMetadata(host + "2.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Georges Wassouf");
        contextMenu(1, "Track info");
        info = lookedUp();
        assertEquals("Track 2", text(info, R.id.title_text));
        assertEquals("Georges Wassouf", text(info, R.id.artist_text));
        assertEquals("Song", text(info, R.id.description_text));
        ShadowDialog.getLatestDialog().cancel();

        hold = new CountDownLatch(1);
        contextMenu(2, "Track info");
        ProgressTask lookup = screen.mPendingInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        run();
        assertTrue(lookup.isCancelled());
        assertNull(screen.mGettingTrackInfo);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void theRowMenuSetsSoundsOnceAllowedAndShares() throws Exception {
        saved();
        open();
        run();
        String storage = "android.permission.WRITE_EXTERNAL_STORAGE";
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        contextMenu(0, "Set as notification sound");
        run();
        ok("To set a sound, allow the app to change system settings.");
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ok("To set a sound, the app saves the track to storage and needs your permission to do so.");
        assertEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(storage);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {storage}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextMenu(0, "Set as alarm sound");
        run();
        Intent set = started.remove(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Track 1", ((AudioItem) set.getParcelableExtra("com.elvenix.GeorgesWassouf.SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio282563", set.getStringExtra("com.elvenix.GeorgesWassouf.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.elvenix.GeorgesWassouf.SetRingtoneService.RINGTONE_TYPE", 0));
        contextMenu(2, "Set as ringtone");
        assertEquals("A live stream cannot be the ringtone", ShadowToast.getTextOfLatestToast());

        contextMenu(1, "Share");
        assertEquals("Listening to Track 2 " + host + "2.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // A device without telephony offers no ringtone.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(contextMenu(0, null).contains("Set as ringtone"));
    }

    @Test
    public void rotationKeepsTheDialogsAndRestartKeepsThePlaylistAndItsPosition() throws Exception {
        saved();
        open();
        run();
        ShadowMediaMetadataRetriever.addMetadata(host + "2.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Georges Wassouf");
        contextMenu(1, "Track info");
        lookedUp();
        rotate();
        assertEquals(screen, ShadowDialog.getLatestDialog().getOwnerActivity());
        assertEquals("Georges Wassouf", text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.artist_text));
        ShadowDialog.getLatestDialog().cancel();

        hold = new CountDownLatch(1);
        contextMenu(2, "Track info");
        rotate();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(screen, ShadowDialog.getLatestDialog().getOwnerActivity());
        hold.countDown();
        assertEquals("Radio\n\nEvening show", text(lookedUp(), R.id.title_text));
        ShadowDialog.getLatestDialog().cancel();

        // Stop saves the playlist, restart reloads it; the list position is kept for the next visit.
        RecyclerView list = list();
        list.scrollToPosition(12);
        int top = ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        Object first = ((PlaylistAdapter) list.getAdapter()).getItem(0);
        controller.pause().stop();
        run();
        controller.restart().start().resume();
        run();
        Object reloaded = ((PlaylistAdapter) list().getAdapter()).getItem(0);
        assertNotSame(first, reloaded);
        assertEquals("Track 1", ((AudioItem) reloaded).title);
        controller.pause().stop().destroy();
        open();
        run();
        assertTrue(top > 0);
        assertEquals(top, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }
}
