/*
 * When track info arrives for one item, removes dialog 3, clears the pending load, copies the
 * item's title and description plus any artist, album and year into the outer fields, then shows
 * dialog 2.
 */
package com.elvenix.GeorgesWassouf;

final class TrackInfoCallback implements TrackInfoListener {
	private final Audio282546 outer;
	private final AudioItem item;

	TrackInfoCallback(final Audio282546 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);

        outer.loadTask = null;
        outer.pendingItem = null;

        outer.infoTitle = item.title;

        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        }
        else {
            // With null trackInfo these three are set to empty strings, so values from an earlier
            // item never carry over.
            outer.infoArtist = outer.infoAlbum = outer.infoYear = "";
        }

        outer.infoShoutcast = "";

        outer.infoDescription = item.description;

        outer.infoScrollY = 0;
        outer.showingTrackInfo = true;
        // All fields are set before showDialog(2), which comes last.
        outer.showDialog(2);
	}
}
