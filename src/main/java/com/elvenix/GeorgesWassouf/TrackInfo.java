/*
 * Carries a media file's artist, album and year tags; read pulls them from a
 * MediaMetadataRetriever whose data source the caller has already set.
 */
package com.elvenix.GeorgesWassouf;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track's file that the track-info dialog shows; a tag the file lacks is null.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The tags of the retriever's data source, or null when it has none. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // The title only takes part in this all-null test and is not kept, so a file tagged with
        // just a title still gives a TrackInfo whose three fields are null.
        if (title == null && artist == null && album == null && year == null) {
            return null;
        }
        return new TrackInfo(artist, album, year);
    }
}
