package com.elvenix.GeorgesWassouf;

/**
 * Shows the track info dialog without fetched metadata.
 *
 */
final class ShowTrackInfoTask implements Runnable {
	
	private final Audio282559 audio282559;
	private final AudioItem audioItem;
	
	ShowTrackInfoTask(Audio282559 audio282559, AudioItem audioItem) {
		this.audio282559 = audio282559;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		final Audio282559 a = audio282559;
		// stop the progress dialog
		a.removeDialog(3);
		// clear existing values
		a.pendingTrackInfoItem = null;
		a.infoTask = null;
		// Artist, album, year and shoutcast are always blank here; only the item's own title and
		// description are shown.
		a.trackInfoTitle = audioItem.title;
		a.trackInfoArtist = "";
		a.trackInfoAlbum = "";
		a.trackInfoYear = "";
		a.trackInfoShoutcast = "";
		a.trackInfoDescription = audioItem.description;
		a.trackInfoScrollY = 0;
		a.showingTrackInfo = true;
		// Called after the views are refreshed so the dialog opens with this item's values.
		a.showDialog(2);
	}
}
