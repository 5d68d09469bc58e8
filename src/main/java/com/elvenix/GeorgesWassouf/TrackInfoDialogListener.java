/*
 * Receives a track info lookup's result and copies it onto the owner activity. It dismisses dialog
 * 3, clears the pending task and item, and opens dialog 2 scrolled to the top with the item's
 * title and description.
 */
package com.elvenix.GeorgesWassouf;

final class TrackInfoDialogListener implements TrackInfoListener {
    final Audio282540 owner;
    final AudioItem item;

    TrackInfoDialogListener(Audio282540 activity, AudioItem songItem){
        owner = activity;
        item = songItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info){
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;

        // A null info blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (info != null){
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
