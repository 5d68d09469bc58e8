/*
 * Writes Audio282559's track info fields for one item when a tag read ends and opens dialog 2.
 * Unlike the Audio282554 version, it clears pendingTrackInfoItem and infoTask itself instead of
 * calling a release helper. It also resets the scroll offset, so each track's info opens at its
 * top.
 */
package com.elvenix.GeorgesWassouf;

/**
 * Executed after the track info is fetched.
 *
 */
final class Audio282559TrackInfoCallback implements TrackInfoListener {

	private final Audio282559 owner;
	private final AudioItem audioItem;
	
	Audio282559TrackInfoCallback(Audio282559 owner, AudioItem audioItem) {
		this.audioItem = audioItem;
		this.owner = owner;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result) {
		// stop the progress dialog
		owner.removeDialog(3);
		// clear existing values
		owner.pendingTrackInfoItem = null;
		// now fill in the dialog
		owner.trackInfoTitle = audioItem.title;
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		}
		else {
			// Without a result, artist, album and year are shown blank rather than left unset.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		// Views are refreshed before showDialog(2) so the dialog opens with this track's values.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.infoTask = null;
		owner.showDialog(2);
	}
}
