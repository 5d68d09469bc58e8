package com.elvenix.GeorgesWassouf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio282559 as the launcher opens it, with its AudioService run in place. Its list comes
 * straight from its arrays: a bundled tone and a live stream, whose host stands in on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio282559Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /** The stream host answers once this opens. */
    private CountDownLatch gate = new CountDownLatch(0);
    private String live;
    private AudioService service;
    private final List<Intent> started = new ArrayList<>();
    private ActivityController<Audio282559> controller;
    private Audio282559 screen;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                gate.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = "<html><body>7,1,20,300,5,96,Night radio</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        live = "http://localhost:" + server.getAddress().getPort() + "/live";
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        gate.countDown();
        server.stop(0);
    }

    /** Taps the screen's row in the launcher, starts what the tap asks for, points the stream here. */
    private void open() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        int row = Arrays.asList(MainActivity.SCREENS).indexOf(Audio282559.class);
        ((ListView) launcher.findViewById(R.id.list)).performItemClick(null, row, row);
        controller = Robolectric.buildActivity(Audio282559.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        run();
        ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(1)).url = live;
    }

    /** Runs posted work and hands AudioService the intents sent to it, until all is done. */
    private void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else {
                started.add(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Menu menu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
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

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 600);
        return list;
    }

    private View row(int index) {
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String shown(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Long-presses the row and chooses the item titled so; gives the items the menu offered. */
    private List<String> contextMenu(int index, String item) {
        row(index).performLongClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItemAtPosition(i).toString());
        }
        items.performItemClick(null, titles.indexOf(item), 0);
        menu.dismiss();
        run();
        return titles;
    }

    /** Lets the track info lookup finish and gives the dialog that shows what it found. */
    private View lookedUp() throws Exception {
        gate.countDown();
        ProgressTask lookup = screen.infoTask;
        if (lookup != null) {
            lookup.get(20, TimeUnit.SECONDS);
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

    /** Turns the device: the screen is made again from its saved state. */
    private void rotate() {
        controller.recreate();
        screen = controller.get();
        run();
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
        assertEquals("No track", shown(R.id.track_title));

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheService() {
        open();
        row(0).performClick();
        run();
        assertTrue(service.isPlaying());
        assertEquals("Track 1", shown(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("0:10", shown(R.id.time_total));
        assertTrue(row(0).isActivated());
        idleFor(3000);
        assertEquals("0:03", shown(R.id.time_current));

        click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View elapsed = screen.findViewById(R.id.time_current);
        int visibility = elapsed.getVisibility();
        idleFor(500);
        assertNotEquals(visibility, elapsed.getVisibility());
    }

    @Test
    public void theButtonsAndTheSeekBarDriveThePlayer() {
        open();
        click(R.id.play);
        assertEquals("Track 1", service.getCurrentItem().title);
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Track 2", shown(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track 1", service.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        run();
        assertEquals(5000, service.getPosition());
        assertEquals("0:05", shown(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeFromTheIndicatorsAndTheMenusAndAreKept() {
        open();
        SharedPreferences modes = app.getSharedPreferences("com.elvenix.GeorgesWassouf.AudioActivity", 0);
        ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        ColorFilter off = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertNotEquals(off, shuffle.getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        assertEquals(off, shuffle.getColorFilter());
        // The next visit starts with the kept modes.
        controller.pause().stop().destroy();
        open();
        assertTrue(checked(R.id.repeat_mode_all));
        assertTrue(checked(R.id.shuffle_mode_off));
    }

    @Test
    public void theOptionsMenuSharesAndStopsAndHasNothingToRefresh() {
        open();
        assertNull(menu().findItem(R.id.refresh));
        assertEquals("Listening to Georges Wassouf", share(R.id.share));
        row(1).performClick();
        run();
        assertEquals("Listening to Track 2 " + live, share(R.id.share));
        shadowOf(screen).clickMenuItem(R.id.stop);
        run();
        assertTrue(service.isStopped());
        assertEquals("No track", shown(R.id.track_title));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheStreamsStatusAndTheTonesOwnTexts() throws Exception {
        open();
        gate = new CountDownLatch(1);
        contextMenu(1, "Track info");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        View info = lookedUp();
        assertEquals("Track 2\n\nNight radio", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 7 (5 unique)"));
        ShadowDialog.getLatestDialog().cancel();

        contextMenu(0, "Track info");
        info = lookedUp();
        assertEquals("Track 1", text(info, R.id.title_text));
        assertEquals("Bundled tone", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertNull(screen.pendingTrackInfoItem);
    }

    @Test
    public void theRowMenuSetsSoundsOnceAllowedAndShares() {
        open();
        String storage = "android.permission.WRITE_EXTERNAL_STORAGE";
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextMenu(0, "Set as alarm sound");
        ok("To set a sound, allow the app to change system settings.");
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ok("To set a sound, the app saves the track to storage and needs your permission to do so.");
        shadowOf(app).grantPermissions(storage);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {storage}, new int[] {PackageManager.PERMISSION_GRANTED});
        run();
        Intent set = started.remove(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Track 1", ((AudioItem) set.getParcelableExtra("com.elvenix.GeorgesWassouf.SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio282559", set.getStringExtra("com.elvenix.GeorgesWassouf.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.elvenix.GeorgesWassouf.SetRingtoneService.RINGTONE_TYPE", 0));

        contextMenu(0, "Set as notification sound");
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                started.remove(0).getIntExtra("com.elvenix.GeorgesWassouf.SetRingtoneService.RINGTONE_TYPE", 0));
        contextMenu(1, "Set as ringtone");
        assertEquals("A live stream cannot be the ringtone", ShadowToast.getTextOfLatestToast());
        contextMenu(1, "Share");
        assertEquals("Listening to Track 2 " + live,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotationKeepsTheDialogsAndTheControlsAndRestartKeepsFollowingTheService() throws Exception {
        open();
        gate = new CountDownLatch(1);
        contextMenu(1, "Track info");
        rotate();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals("Track 2\n\nNight radio", text(lookedUp(), R.id.title_text));
        rotate();
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Track 2\n\nNight radio", text(info, R.id.title_text));
        ShadowDialog.getLatestDialog().cancel();

        row(0).performClick();
        run();
        rotate();
        assertEquals("Track 1", shown(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.next);
        controller.pause().stop();
        run();
        controller.restart().start().resume();
        run();
        assertEquals("Track 2", shown(R.id.track_title));
        assertTrue(row(1).isActivated());
        assertFalse(screen.isFinishing());
    }
}

