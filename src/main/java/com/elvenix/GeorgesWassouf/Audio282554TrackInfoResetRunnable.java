/*
 * Runnable form of the no-tags path. It repeats the steps of Audio282554TrackInfoCallback with
 * tags treated as absent, so dialog 2 shows only the item's own text.
 */
package com.elvenix.GeorgesWassouf;

/**
 * Same as TrackInfoResetRunnable for Audio282554: only title and description are filled; artist,
 * album, year and shoutcast are blanked.
 */
final class Audio282554TrackInfoResetRunnable implements Runnable {
	private final Audio282554 outer;
	private final AudioItem item;

	Audio282554TrackInfoResetRunnable(final Audio282554 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
        outer.releaseTrackInfoTask();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // setTrackInfoDialogText must come after the field writes and before showDialog(2), the
        // same order the callback keeps.
        outer.setTrackInfoDialogText();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	} // run()
}
