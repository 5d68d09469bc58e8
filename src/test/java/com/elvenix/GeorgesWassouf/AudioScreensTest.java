package com.elvenix.GeorgesWassouf;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Audio282554 and Audio282566 as a person reaches them: from the launcher's list, with AudioService
 * bound and the intents they start delivered to AudioService or to their PlaylistManager.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private HttpServer server;
    private int startId;
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private final AtomicInteger asked = new AtomicInteger();

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        // Every bundled file opened reads as this one data source, with these tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Georges Wassouf");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1990");
    }

    @After
    public void tearDown() {
        // The screens leave the LocalBroadcastManager that all the tests share.
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        service.onDestroy();
        DataSource.reset();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Delivers the intents started so far, and those they lead to, then the replies. */
    @SuppressWarnings("unchecked")
    private void runServices() throws Exception {
        shadowOf(getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(getMainLooper()).idle()) {
            Class<?> target = Class.forName(intent.getComponent().getClassName());
            if (target == AudioService.class) {
                service.onStartCommand(intent, 0, ++startId);
            } else {
                Robolectric.buildIntentService((Class<? extends IntentService>) target, intent).create().handleIntent();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Activity openFromLauncher(int title) throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (app.getString(title).equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        opened.add(controller);
        runServices();
        return controller.get();
    }

    private static View row(Activity screen, int index) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 5000);
        return recycler.getLayoutManager().findViewByPosition(index);
    }

    private static String text(View view, int id) {
        return String.valueOf(((TextView) view.findViewById(id)).getText());
    }

    @Test
    public void eachListShowsItsTracksAndATapPlaysOne() throws Exception {
        for (int title : new int[] {R.string.Audio282554_activity_title, R.string.Audio282566_activity_title}) {
            Activity screen = openFromLauncher(title);
            assertEquals(app.getString(title), ((AndromoActivity) screen).getSupportActionBar().getTitle());
            String screenName = screen.getClass().getSimpleName();
            int tracks = app.getResources().getStringArray(
                    app.getResources().getIdentifier(screenName + "_track_titles", "array", app.getPackageName())).length;
            assertEquals(tracks, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
            assertEquals("Track 2", text(row(screen, 1), R.id.row_title));

            row(screen, 1).performClick();
            runServices();

            assertTrue(service.isPlaying());
            assertEquals(1, service.getPlaylist().getCurrentIndex());
            assertEquals(screen.getClass().getName(), service.getPlaylist().id);
            assertEquals("Track 2", text(screen.getWindow().getDecorView(), R.id.track_title));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        }
    }

    /** Track info from the row's context menu: the dialog that the lookup, if any, leads to. */
    private View trackInfo(Activity screen, int index) throws Exception {
        row(screen, index).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AsyncTask<?, ?, ?> lookup = ReflectionHelpers.getField(screen, "infoTask");
        if (lookup != null) {
            lookup.get(20, SECONDS);
        }
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    /**
     * A live stream of the screen, put on a localhost host whose /7.html gives the page (none when
     * null); the host counts the pages asked for.
     */
    private void stream(Activity screen, int index, final String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            byte[] body = page != null ? page.getBytes("UTF-8") : new byte[0];
            exchange.sendResponseHeaders(page != null ? 200 : 404, page != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        AudioItem live = (AudioItem) ((PlaylistAdapter) recycler.getAdapter()).getItem(index);
        assertTrue(live.source.isLive());
        live.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        asked.set(0);
    }

    /** Each screen with the row of its live stream. */
    private static final int[][] SCREENS_AND_STREAMS = {
        {R.string.Audio282554_activity_title, 3}, {R.string.Audio282566_activity_title, 1}};

    @Test
    public void trackInfoShowsAnAssetsTagsAndAStreamsStatus() throws Exception {
        for (int[] screenAndStream : SCREENS_AND_STREAMS) {
            Activity screen = openFromLauncher(screenAndStream[0]);

            View info = trackInfo(screen, 0);
            assertEquals("Track 1", text(info, R.id.title_text));
            assertEquals("Georges Wassouf", text(info, R.id.artist_text));
            assertEquals("Album", text(info, R.id.album_text));
            assertEquals("1990", text(info, R.id.year_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

            stream(screen, screenAndStream[1], "<html><body>5,1,9,100,4,128,Radio X</body></html>");
            info = trackInfo(screen, screenAndStream[1]);
            assertTrue(text(info, R.id.title_text).endsWith("Radio X"));
            assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMost listeners allowed: 100\n"
                    + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
            server.stop(0);
        }
    }

    @Test
    public void aStreamWithoutStatusPageShowsItsTitleAndIsNotAskedAgain() throws Exception {
        for (int[] screenAndStream : SCREENS_AND_STREAMS) {
            Activity screen = openFromLauncher(screenAndStream[0]);
            stream(screen, screenAndStream[1], null);
            for (int ask = 0; ask < 2; ask++) {
                View info = trackInfo(screen, screenAndStream[1]);
                assertEquals("Track " + (screenAndStream[1] + 1), text(info, R.id.title_text));
                assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
                assertEquals("Live stream", text(info, R.id.description_text));
            }
            assertEquals("the status page is asked for once", 1, asked.get());
            server.stop(0);
        }
    }
}
