package com.elvenix.GeorgesWassouf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio282546 as a person meets it: opened from the launcher's list, its playlist file served by a
 * local stand-in for the radio host (the track arrays name http://localhost:8765/).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio282546Test {
    private HttpServer host;
    private String m3u = "#EXTM3U\n#EXTINF:100,Song A\na.wav\n";
    private AudioService audio;
    private ActivityController<Audio282546> controller;
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private Audio282546 screen;
    /** Services started by the screen that this test does not run. */
    private final List<Intent> started = new ArrayList<>();
    /** The actions asked of the screen's PlaylistManager, such as LOAD. */
    private final List<String> asked = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        host.createContext("/Audio282546/playlist.m3u", exchange -> reply(exchange, m3u));
        host.createContext("/7.html", exchange -> reply(exchange, "<html><body>5,1,9,100,4,128,Radio X</body></html>"));
        host.start();
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), audio.onBind(null));
    }

    private static void reply(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Closes the screens, so that their receivers leave LocalBroadcastManager, which outlives a test. */
    @After
    public void tearDown() {
        host.stop(0);
        for (ActivityController<?> screen : opened) {
            screen.close();
        }
    }

    /** Taps the screen's row in the launcher and runs what it asks of the services. */
    private void open() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if ("Audio 282546".equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        controller = Robolectric.buildActivity(Audio282546.class, shadowOf(launcher).getNextStartedActivity()).setup();
        opened.add(controller);
        screen = controller.get();
        run();
    }

    /** Idles the main looper and hands each started service intent to its service, until none is left. */
    private void run() {
        for (int n = 0; n < 50; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(Audio282546_PlaylistManager.class.getName())) {
                asked.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                Robolectric.buildService(Audio282546_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else {
                started.add(intent);
            }
        }
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int n = 0; n < 500 && !done.getAsBoolean(); n++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        run();
    }

    private View row(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> rows() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(i)).title);
        }
        return titles;
    }

    @Test
    public void opensFromTheLauncherWithItsExpandedListAndGoesUpToIt() {
        open();
        assertEquals("Audio 282546", String.valueOf(screen.getSupportActionBar().getTitle()));
        assertEquals("[LOAD, EXPAND]", asked.toString());
        assertEquals("[Track 1, Track 2, Song A]", rows().toString());
        assertEquals("No track", text(R.id.track_title));
        menu(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowTheService() {
        open();
        row(0).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals("Track 1", text(R.id.track_title));
        assertEquals("1:40", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertTrue(!shown(R.id.play));
    }

    @Test
    public void theButtonsAndTheSeekBarDriveThePlayer() {
        open();
        click(R.id.play);
        assertEquals("Track 1", audio.getTrackTitle());
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertTrue(shown(R.id.play));
        click(R.id.next);
        assertEquals("Track 2", text(R.id.track_title));
        assertTrue(audio.isStreaming());
        click(R.id.prev);
        assertEquals("Track 1", text(R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        run();
        assertEquals(61000, audio.getPosition());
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
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getPlaylist().shuffleMode);
        controller.pause().stop().destroy();
        open();
        Menu options = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void theOptionsMenuSharesStopsGoesToTheTrackAndRefreshes() {
        open();
        row(0).performClick();
        run();
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Track 1", share.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
        menu(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("No track", text(R.id.track_title));
        m3u += "#EXTINF:100,Song B\nb.wav\n";
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        run();
        assertNull(refresh.getActionView());
        assertEquals("[Track 1, Track 2, Song A, Song B]", rows().toString());
    }

    /** Long-presses the row and picks the context menu's entry with that title. */
    private void pick(int position, String entry) {
        row(position).performLongClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            titles.add(String.valueOf(entries.getItemAtPosition(i)));
        }
        entries.performItemClick(null, titles.indexOf(entry), 0);
        run();
    }

    @Test
    public void theContextMenuShowsTrackInfoSetsSoundsAndShares() throws Exception {
        open();
        pick(1, "Track info");
        waitFor(() -> screen.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Track 2\n\nRadio X", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMost listeners allowed: 100\nBitrate: 128 kbps",
                ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());
        info.cancel();
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/Audio282546/a.wav",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Georges Wassouf");
        pick(2, "Track info");
        waitFor(() -> screen.showingTrackInfo);
        info = ShadowDialog.getLatestDialog();
        assertEquals("Song A", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Georges Wassouf", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(0, "Set as ringtone");
        pick(0, "Set as notification sound");
        pick(0, "Set as alarm sound");
        List<String> sounds = new ArrayList<>();
        for (Intent intent : started) {
            AudioItem item = intent.getParcelableExtra("com.elvenix.GeorgesWassouf.SetRingtoneService.AUDIO_ITEM");
            sounds.add(item.title + " " + intent.getStringExtra("com.elvenix.GeorgesWassouf.SetRingtoneService.AUDIO_FOLDER")
                    + " " + intent.getIntExtra("com.elvenix.GeorgesWassouf.SetRingtoneService.RINGTONE_TYPE", 0));
        }
        assertEquals("[Track 1 Audio282546 1, Track 1 Audio282546 2, Track 1 Audio282546 4]", sounds.toString());
        pick(1, "Set as ringtone");
        assertEquals("A live stream cannot be the ringtone", ShadowToast.getTextOfLatestToast());

        pick(0, "Share");
        assertEquals("Listening to Track 1", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aSoundWaitsForTheSettingsGrantAndTheStoragePermission() {
        open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = screen.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        pick(0, "Set as alarm sound");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        run();
        assertEquals(4, started.get(0).getIntExtra("com.elvenix.GeorgesWassouf.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void rotationKeepsTrackInfoAndPlaybackAndARestartReloadsTheList() throws Exception {
        open();
        row(0).performClick();
        run();
        pick(1, "Track info");
        waitFor(() -> screen.showingTrackInfo);
        controller.recreate();
        screen = controller.get();
        run();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Track 2\n\nRadio X", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertTrue(shown(R.id.pause));
        assertEquals("Track 1", text(R.id.track_title));

        controller.pause().stop();
        run();
        audio.onStartCommand(new Intent(audio.getPauseAction()), 0, 1);
        asked.clear();
        controller.restart().resume();
        run();
        assertEquals("[LOAD, SAVE]", asked.toString());
        assertEquals("[Track 1, Track 2, Song A]", rows().toString());
        assertTrue(shown(R.id.play));
    }
}
