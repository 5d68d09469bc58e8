/*
 * Listener run when the tags for one item arrive. It closes dialog 3, releases the activity's
 * track-info task and copies the item's title and description plus any tags into the activity's
 * track info fields. It then refreshes the dialog text and opens dialog 2.
 */
package com.elvenix.GeorgesWassouf;

final class Audio282554TrackInfoCallback implements TrackInfoListener {
	private final Audio282554 outer;
	private final AudioItem item;

	Audio282554TrackInfoCallback(final Audio282554 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);

        outer.releaseTrackInfoTask();

        // Title and description come from the item, not from the tags, so they show even when
        // trackInfo is null.
        outer.trackInfoTitle = item.title;

        // A null trackInfo blanks artist, album and year, so values left from an earlier track
        // never show in the dialog.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = outer.trackInfoAlbum =
                    outer.trackInfoYear = "";
        }

        // Cleared on every call, whether or not tags arrived.
        outer.trackInfoShoutcast = "";

        outer.trackInfoDescription = item.description;

        // The dialog text is built from the fields just written, so this call has to follow them.
        outer.setTrackInfoDialogText();
        outer.showingTrackInfo = true;

        // All fields are set before showDialog(2), which comes last.
        outer.showDialog(2);
	}
}
