/*
 * Shows the track info dialog using only the item's title and description. It clears the owner's
 * pending task and item, blanks the artist, album, year and shoutcast fields, resets scroll to the
 * top, and replaces dialog 3 with dialog 2.
 */
package com.elvenix.GeorgesWassouf;

final class ShowItemInfoRunnable implements Runnable {
    final Audio282540 owner;
    final AudioItem item;

    ShowItemInfoRunnable(Audio282540 activity, AudioItem songItem){
        owner = activity;
        item = songItem;
    }

    @Override
    public final void run(){
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
