package com.elvenix.GeorgesWassouf;

/**
 * Fills the activity's track info fields for one item and then opens dialog 2.
 */
final class TrackInfoCallback implements TrackInfoListener {
    final Audio282563 activity;
    final AudioItem item;

    TrackInfoCallback(Audio282563 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo theInfo) {
        activity.removeDialog(3);
        activity.stopBlink();

        activity.trackInfoTitle = item.title;
        // With no info available, the item's own title is still shown, with artist, album and year
        // blank.
        if (theInfo != null) {
            activity.trackInfoArtist = theInfo.artist;
            activity.trackInfoAlbum = theInfo.album;
            activity.trackInfoYear = theInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        // Always cleared, whatever info arrives.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshPlaylistView();

        // The flag is set before saving state so the saved state records that track info is
        // showing.
        activity.showingTrackInfo = true;
        activity.savePlaybackState();
        activity.showDialog(2);
    }
}
