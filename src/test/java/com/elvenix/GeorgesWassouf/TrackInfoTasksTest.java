/*
 * Tests three AsyncTasks: MetadataTask reads a stream's status page, FileMetadataTask reads the
 * tags behind an asset descriptor, and ArtworkTask reads the tags behind a URL. Every callback
 * appends to the shared heard list. metadataTask() and listener() clear that list when a task is
 * made, so each assertion sees only the latest task. finish waits for the background result and
 * then idles the main looper, because the callbacks are only delivered there. The HTTP servers
 * that stand in for stream hosts are collected in servers and all stopped after each test.
 */
package com.elvenix.GeorgesWassouf;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * Servers still listed after a test are stopped here; a server that a test already stopped is
     * removed from the list first.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    private final List<Object> heard = new ArrayList<>();

    @After
    public void stopServers() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    /** A stream on a localhost host whose /7.html answers with the given page (none when null). */
    private String stream(final String page) throws Exception {
        // Port 0 gives each stream its own free port on 127.0.0.1.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        if (page != null) {
            // Only /7.html is answered. Any other path, and every path when page is null, gets
            // HttpServer's default 404.
            server.createContext("/7.html", exchange -> {
                byte[] body = page.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        server.start();
        servers.add(server);
        // The returned URL points at the stream path /;stream.mp3, never at /7.html, so the task
        // must derive the status page's address from this URL.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Waits for the started task, then runs its reply on the main looper. */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get blocks until doInBackground returns, or throws after 20 s; the result is then only
        // queued on the main looper, and idle delivers it.
        task.get(20, SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MetadataTask metadataTask() {
        heard.clear();
        return new MetadataTask(new MetadataTask.DataCallback() {
            @Override
            public void onResult(LoadResult result) {
                heard.add(result);
            }

            @Override
            public void onError(String url, int status) {
                heard.add(url);
                heard.add(status);
            }
        });
    }

    @Test
    public void readsTheStreamStatusPage() throws Exception {
        // The six numbers map in order to current, online, peak, max, unique and bitrate, and
        // everything after the sixth comma becomes the name, so "Radio X, live" keeps its comma.
        finish(metadataTask().execute(stream("<html><body>5,1,9,100,4,128,Radio X, live</body></html>")));
        assertEquals(1, heard.size());
        LoadResult result = (LoadResult) heard.get(0);
        assertEquals(Arrays.asList(5, 1, 9, 100, 4, 128, "Radio X, live"), Arrays.asList(result.currentListeners,
                result.online, result.peakListeners, result.maxListeners, result.uniqueListeners, result.bitrate,
                result.getStreamName()));
    }

    @Test
    public void aFailedLookupGivesTheEmptyResultAndMarksAUrlWithoutStatusPage() throws Exception {
        String url = stream(null);
        finish(metadataTask().execute(url));
        // The expected order is onError's url and status, then onResult with the empty result. As
        // traced here, a 404 gives -1.
        assertEquals(Arrays.asList(url, -1, LoadResult.empty()), heard);
        url = stream("<html><body>It works!</body></html>");
        finish(metadataTask().execute(url));
        // A page that answers but lacks the comma-separated fields gives -3.
        assertEquals(Arrays.asList(url, -3, LoadResult.empty()), heard);
        // no answer: a host that has gone away
        url = stream(null);
        // Stopping the server just made frees its port, so the lookup finds nothing listening and
        // reports -2.
        servers.remove(servers.size() - 1).stop(0);
        finish(metadataTask().execute(url));
        assertEquals(Arrays.asList(url, -2, LoadResult.empty()), heard);
    }

    private TrackInfoListener listener() {
        heard.clear();
        return info -> heard.add(info);
    }

    @Test
    public void readsTheTagsOfABundledFile() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        // The temp file is empty, but the descriptor claims offset 0 and length 10. The shadow
        // stores tags under a DataSource built from the same descriptor, offset and length, so the
        // tags are found only when the task passes those values to setDataSource.
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 10);
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 10);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Georges Wassouf");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1990");
        FileMetadataTask task = new FileMetadataTask(listener());
        task.execute(asset).get(20, SECONDS);
        // get has returned but nothing has been heard yet, which shows the listener runs only from
        // the main looper.
        assertEquals("told on the UI thread, not before", 0, heard.size());
        shadowOf(Looper.getMainLooper()).idle();
        TrackInfo info = (TrackInfo) heard.get(0);
        assertEquals(Arrays.asList("Georges Wassouf", "Album", "1990"), Arrays.asList(info.artist, info.album, info.year));
    }

    @Test
    public void readsTheTagsOfARemoteFileOrNoneWhenItHasNone() throws Exception {
        // The shadow stores tags by URL string, and only the album is set, so the artist and year
        // read back as null.
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1/a.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        finish(new ArtworkTask(listener()).execute("http://127.0.0.1/a.mp3"));
        TrackInfo info = (TrackInfo) heard.get(0);
        assertEquals(Arrays.asList(null, "Album", null), Arrays.asList(info.artist, info.album, info.year));
        // No tags are registered for b.mp3, so the listener gets a single null instead of a
        // TrackInfo.
        finish(new ArtworkTask(listener()).execute("http://127.0.0.1/b.mp3"));
        assertEquals(1, heard.size());
        assertNull(heard.get(0));
    }
}
