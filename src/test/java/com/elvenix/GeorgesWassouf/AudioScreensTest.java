/*
 * Opens Audio282554 and Audio282566 through ScreenHarness and checks each screen's list, playback
 * of a tapped row, and the track info dialog for a bundled track and for the live stream. setUp
 * makes every bundled file read as one Robolectric data source with fixed artist, album and year
 * tags, and sets the harness's duration to 1000. tearDown resets that data source mapping. The
 * live stream's URL is moved onto a harness-served localhost host backed by the page field, so a
 * test can give it a status line or leave it null and count the requests.
 */
package com.elvenix.GeorgesWassouf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Audio282554 and Audio282566 as a person reaches them: from the launcher's list, with AudioService
 * bound and the intents they start delivered to AudioService or to their PlaylistManager.
 */
public class AudioScreensTest extends ScreenHarness<AndromoActivity> {
    /** Each screen, its title and the row of its live stream. */
    private static final Object[][] SCREENS = {
        {Audio282554.class, R.string.Audio282554_activity_title, 3}, {Audio282566.class, R.string.Audio282566_activity_title, 1}};
    /** What the stream host's /7.html gives (404 while null). */
    private String page;

    public AudioScreensTest() {
        super(AndromoActivity.class, IntentService.class);
    }

    @Before
    public void setUp() {
        duration = 1000;
        // Every bundled file opened reads as this one data source, with these tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Georges Wassouf");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1990");
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    @SuppressWarnings("unchecked")
    private void open(Object[] screenRow) {
        // Row element 0 is the screen class; the cast is unchecked because SCREENS is typed
        // Object[][].
        open((Class<? extends AndromoActivity>) screenRow[0]);
    }

    @Test
    public void eachListShowsItsTracksAndATapPlaysOne() throws Exception {
        for (Object[] screenRow : SCREENS) {
            open(screenRow);
            int title = (Integer) screenRow[1];
            assertEquals(app.getString(title), screen.getSupportActionBar().getTitle());
            String screenName = screen.getClass().getSimpleName();
            // The expected count comes from the array resource named after the screen class, for
            // example Audio282554_track_titles, looked up at runtime.
            int tracks = app.getResources().getStringArray(
                    app.getResources().getIdentifier(screenName + "_track_titles", "array", app.getPackageName())).length;
            assertEquals(tracks, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
            assertEquals("Track 2", text(row(1), R.id.row_title));

            // Tapping row 1 and running what it started must leave the service playing index 1 of
            // a playlist whose id is the screen's class name.
            row(1).performClick();
            run();

            assertTrue(service.isPlaying());
            assertEquals(1, service.getPlaylist().getCurrentIndex());
            assertEquals(screen.getClass().getName(), service.getPlaylist().id);
            assertEquals("Track 2", text(R.id.track_title));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        }
    }

    /** Track info from the row's context menu: the dialog that the lookup, if any, leads to. */
    private View trackInfo(int index) throws Exception {
        choose(index, "Track info");
        // The screen's infoTask is read by reflection and handed to lookedUp, whose returned view
        // is the dialog's content.
        View info = lookedUp(ReflectionHelpers.getField(screen, "infoTask"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return info;
    }

    /** The screen's live stream, put on the localhost host, which counts the pages asked for from now. */
    private void stream(int index) throws Exception {
        AudioItem live = item(index);
        assertTrue(live.source.isLive());
        // The URL is changed first and requests zeroed after, so only track info lookups are
        // counted.
        live.url = serve(0, "/", () -> page) + "/live";
        requests.set(0);
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndAStreamsStatus() throws Exception {
        // The expected text below maps these seven fields: 5 listeners, 4 unique, 9 peak, 100
        // allowed, 128 kbps, and the last field as the title.
        page = "<html><body>5,1,9,100,4,128,Radio X</body></html>";
        for (Object[] screenRow : SCREENS) {
            open(screenRow);

            View info = trackInfo(0);
            assertEquals("Track 1", text(info, R.id.title_text));
            assertEquals("Georges Wassouf", text(info, R.id.artist_text));
            assertEquals("Album", text(info, R.id.album_text));
            assertEquals("1990", text(info, R.id.year_text));
            // A bundled track shows its tags and no stream status.
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

            int stream = (Integer) screenRow[2];
            stream(stream);
            info = trackInfo(stream);
            assertTrue(text(info, R.id.title_text).endsWith("Radio X"));
            assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMost listeners allowed: 100\n"
                    + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        }
    }

    /**
     * page stays null here. Two lookups must both show the plain title and description, and only
     * the first reaches the server.
     */
    @Test
    public void aStreamWithoutStatusPageShowsItsTitleAndIsNotAskedAgain() throws Exception {
        for (Object[] screenRow : SCREENS) {
            open(screenRow);
            int stream = (Integer) screenRow[2];
            stream(stream);
            for (int ask = 0; ask < 2; ask++) {
                View info = trackInfo(stream);
                assertEquals("Track " + (stream + 1), text(info, R.id.title_text));
                assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
                assertEquals("Live stream", text(info, R.id.description_text));
            }
            assertEquals("the status page is asked for once", 1, requests.get());
        }
    }
}
