/*
 * Does what TrackInfoCallback does with null track info: removes dialog 3, clears the pending
 * load, keeps the item's title and description, blanks artist, album, year and shoutcast, then
 * shows dialog 2.
 */
package com.elvenix.GeorgesWassouf;

final class TrackInfoResetRunnable implements Runnable {
	private final Audio282546 outer;
	private final AudioItem item;

	TrackInfoResetRunnable(final Audio282546 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
        outer.loadTask = null;
        outer.pendingItem = null;
        outer.infoTitle = item.title;
        outer.infoArtist = outer.infoAlbum = outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.infoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	} // run()
}
