package com.elvenix.GeorgesWassouf;

/**
 * Shows dialog 2 with only the item's title and description; all other fields are cleared.
 */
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
        owner.releaseTrackInfoTask();
        // Runs before the fields are overwritten, the reverse of TrackInfoDialogListener's order.
        owner.saveTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoNotes = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoText();
        owner.trackInfoUpdated = true;
        owner.showDialog(2);
    }
}
