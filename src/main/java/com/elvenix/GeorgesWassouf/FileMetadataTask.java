/*
 * Runs MediaMetadataRetriever on a bundled asset's descriptor in the background. The resulting
 * TrackInfo, or null when the platform rejects the file, goes to the listener on the UI thread.
 */
package com.elvenix.GeorgesWassouf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track from its asset's file descriptor, which it closes.
 */
final class FileMetadataTask extends ProgressTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    FileMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor passed to execute is read.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // A file the platform cannot read has no tags to show.
            e.printStackTrace();
            return null;
        } finally {
            // The retriever and the descriptor are freed on every path, after success, after a
            // RuntimeException, and whichever value is returned.
            try {
                retriever.release();
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // The listener gets null for an unreadable file and must handle it.
        listener.onTrackInfo(info);
    }
}
