/*
 * Runs on the owner to show track info without fetched metadata: it removes dialog 3, clears the
 * pending item and info task, fills the owner's fields from the item's title and description
 * alone, then shows dialog 2.
 */
package com.elvenix.GeorgesWassouf;

/**
 * Shows the track info dialog without fetched metadata.
 *
 */
final class ShowTrackInfoTask implements Runnable {
	
	private final Audio282559 owner;
	private final AudioItem audioItem;
	
	ShowTrackInfoTask(Audio282559 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		// stop the progress dialog
		owner.removeDialog(3);
		// clear existing values
		owner.pendingTrackInfoItem = null;
		owner.infoTask = null;
		owner.trackInfoTitle = audioItem.title;
		// Artist, album, year and shoutcast are blanked so that no values from a previously shown
		// track remain.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
