package com.elvenix.GeorgesWassouf;

/**
 * Shows track info made only from the item's title and description.
 */
final class EmptyTrackInfoRunnable implements Runnable {
    final Audio282563 activity;
    final AudioItem item;

    EmptyTrackInfoRunnable(Audio282563 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopBlink();
        // State is saved here before showingTrackInfo is set, so it holds the flag's earlier
        // value.
        activity.savePlaybackState();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshPlaylistView();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
