package com.elvenix.GeorgesWassouf;

/**
 * Executed after the track info is fetched.
 *
 */
final class Audio282559TrackInfoCallback implements TrackInfoListener {

	private final Audio282559 audio282559;
	private final AudioItem audioItem;
	
	Audio282559TrackInfoCallback(Audio282559 audio282559, AudioItem audioItem) {
		this.audioItem = audioItem;
		this.audio282559 = audio282559;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result) {
		final Audio282559 a = audio282559;
		// stop the progress dialog
		a.removeDialog(3);
		// clear existing values
		a.pendingTrackInfoItem = null;
		// now fill in the dialog
		a.trackInfoTitle = audioItem.title;
		if (result != null) {
			a.trackInfoArtist = result.artist;
			a.trackInfoAlbum = result.album;
			a.trackInfoYear = result.year;
		}
		else {
			// Without a result, artist, album and year are shown blank rather than left unset.
			a.trackInfoArtist = "";
			a.trackInfoAlbum = "";
			a.trackInfoYear = "";
		}
		a.trackInfoShoutcast = "";
		a.trackInfoDescription = audioItem.description;
		// Views are refreshed before showDialog(2) so the dialog opens with this track's values.
		a.trackInfoScrollY = 0;
		a.showingTrackInfo = true;
		a.infoTask = null;
		a.showDialog(2);
	}
}
