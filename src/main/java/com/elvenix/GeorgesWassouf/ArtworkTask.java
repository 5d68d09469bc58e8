/*
 * Background task that opens the first URL passed to execute with MediaMetadataRetriever and reads
 * its tags through TrackInfo.read. On completion it hands the result to the listener, or null when
 * opening or reading threw.
 */
package com.elvenix.GeorgesWassouf;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL.
 */
final class ArtworkTask extends ProgressTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    ArtworkTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // Only urls[0] is used. release runs in finally, so the retriever is freed whether reading
        // succeeded or threw.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // A file that cannot be had or read has no tags to show.
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
