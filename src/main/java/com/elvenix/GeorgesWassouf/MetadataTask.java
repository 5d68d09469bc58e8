/*
 * Fetches a stream host's status page in the background and turns its first line into a
 * LoadResult. The failure codes go to DataCallback.onError on the worker thread before the empty
 * result reaches onResult.
 */
package com.elvenix.GeorgesWassouf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's status: its host's SHOUTcast-style status page, /7.html, whose body is
 * the one line "current listeners,status,peak,max,unique listeners,bitrate,title".
 * A failure is told to onError first, from the lookup's thread, with the stream URL and a status:
 * -1 (the host has no such page) and -3 (the page is not a status line) mean the URL has no status
 * to give, so the screens skip it next time; -2 means no answer. Then onResult gets the result on
 * the UI thread, LoadResult.empty() after a failure.
 */
final class MetadataTask extends ProgressTask<String, LoadResult> {

    interface DataCallback {
        void onResult(LoadResult result);

        void onError(String url, int status);
    }

    private static final int TIMEOUT_MILLIS = 10000;

    private final DataCallback callback;

    MetadataTask(DataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        String url = urls[0];
        try {
            URL stream = new URL(url);
            // Only the protocol, host and port of the stream URL are kept, and the path is
            // replaced by /7.html. A stream on port 8000 is therefore asked for its status on that
            // same port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // A SHOUTcast host gives its status page to browsers; anyone else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Connecting and reading each give up after 10 seconds; a timeout is an IOException
            // and so reports -2.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    callback.onError(url, -1);
                    return LoadResult.empty();
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // Only the first line is read; an empty body gives null, which makes parse return
                // null and the error -3.
                LoadResult result = parse(reader.readLine());
                if (result == null) {
                    callback.onError(url, -3);
                    return LoadResult.empty();
                }
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed stream URL is an IOException too, so it also reports -2.
            callback.onError(url, -2);
            return LoadResult.empty();
        }
    }

    /**
     * The status in a page such as "<html><body>12,1,30,500,9,128,Title</body></html>", or null
     * when the page is not a status line. The title may hold commas.
     */
    private static LoadResult parse(String page) {
        if (page == null) {
            return null;
        }
        // Tags are stripped and the split stops at seven parts, so later commas stay in the title.
        // "<body>12,1,30,500,9,128,Hits, live</body>" gives the title "Hits, live".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        // A number field with a space or any other extra character, such as " 1", fails parseInt
        // and makes the whole line count as not a status line.
        try {
            return new LoadResult(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]),
                    Integer.parseInt(fields[2]), Integer.parseInt(fields[3]),
                    Integer.parseInt(fields[4]), Integer.parseInt(fields[5]), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        // After a failure, result is the shared LoadResult.empty().
        callback.onResult(result);
    }
}
