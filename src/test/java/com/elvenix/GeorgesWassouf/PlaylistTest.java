/*
 * Tests Playlist with its builder PlaylistExpander and its file reader PlaylistLoader: a save and
 * load round trip through app-private files, expansion of an m3u track fetched from a local HTTP
 * server, and the order in which shuffle advances through twenty tracks.
 */
package com.elvenix.GeorgesWassouf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aSavedPlaylistLoadsBackWithItsSaveTime() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Title");
        // Builds from the Audio282540 arrays; the third track is checked to be downloadable after
        // the round trip.
        Playlist playlist = expander.withResources(context, R.array.Audio282540_track_files,
                R.array.Audio282540_track_titles, R.array.Audio282540_track_descriptions,
                R.array.Audio282540_track_types).build();
        // Taken before saving, so the stored save time must fall between this and the moment after
        // loading.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "Audio282540_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Audio282540_playlist.json");
        assertFalse(loader.hasFailed());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist loaded = loader.readPlaylist(context);
        assertTrue(loaded.isEqualTo(playlist));
        assertEquals("Title", loaded.title);
        assertEquals("id", loaded.folder);
        assertTrue(loaded.getItem(2).isDownloadable());

        // A missing file is thrown out of load as FileNotFoundException.
        try {
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void anM3uTrackExpandsIntoItsEntries() throws Exception {
        assertTrue(Playlist.isExpandable(context, R.array.Audio282546_track_types, R.array.Audio282546_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio282540_track_types, R.array.Audio282540_track_files));

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // Two entries: the one with length -1 is checked to be live, and both names are
            // relative and are checked to resolve against the list's URL.
            byte[] body = "#EXTM3U\n#EXTINF:-1,Radio\nlive\n#EXTINF:120,Song\nsong.wav\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Port 0 took any free port, so the URL is built from the one actually bound.
        String base = "http://localhost:" + server.getAddress().getPort() + "/";
        try {
            Playlist playlist = new Playlist.PlaylistExpander("com.elvenix.GeorgesWassouf.Audio282546", "T")
                    .addTracks(new String[] {"tone1.wav", base + "list.m3u"}, new String[] {"Track 1", "Track 2"},
                            new String[] {"", ""}, new String[] {"asset", "m3u"})
                    .build();
            // The asset track stays one item and the m3u track is replaced by its two entries: 1 +
            // 2 = 3.
            assertEquals(3, playlist.size());
            // Here the folder is the id's last dotted word, while in the round trip the id "id"
            // stays "id".
            assertEquals("Audio282546", playlist.folder);
            assertTrue(playlist.getItem(0).isAsset());
            assertEquals("Radio", playlist.getItem(1).title);
            assertEquals(base + "live", playlist.getItem(1).url);
            assertTrue(playlist.getItem(1).source.isLive());
            assertEquals(base + "song.wav", playlist.getItem(2).url);
            assertTrue(playlist.getItem(2).isDownloadable());
        } finally {
            // stop(0) closes the server at once, also when an assert has failed.
            server.stop(0);
        }
    }

    @Test
    public void shuffleTurnedOnForAnExpandedListPlaysEveryTrackOnceInADrawnOrder() {
        String[] files = new String[20];
        String[] types = new String[20];
        Arrays.fill(types, "asset");
        for (int i = 0; i < files.length; i++) {
            files[i] = "tone" + i + ".wav";
        }
        // Built as a manager builds an expanded list; the screen then sets the stored mode.
        Playlist playlist = new Playlist.PlaylistExpander("id", "T").addTracks(files, files, files, types).build();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Starts at index 0, which is then not expected among the tracks advanced to.
        playlist.setCurrentIndex(0);
        List<Integer> played = new ArrayList<Integer>();
        // advance answers false once every other track has played, so 20 tracks minus the start
        // give 19 distinct indices.
        while (playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(19, played.size());
        assertEquals(19, new HashSet<Integer>(played).size());
        assertFalse(played.contains(0));
        List<Integer> inOrder = new ArrayList<Integer>(played);
        Collections.sort(inOrder);
        // A shuffle that happened to come out sorted would fail here.
        assertNotEquals(inOrder, played);
    }
}
