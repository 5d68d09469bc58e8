/*
 * Callback through which a finished tag lookup hands its TrackInfo back to the screen.
 */
package com.elvenix.GeorgesWassouf;

/**
 * Told, on the UI thread, the tags that FileMetadataTask or ArtworkTask found: null when the file
 * has none or cannot be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
