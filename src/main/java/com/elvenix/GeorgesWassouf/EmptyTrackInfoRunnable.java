/*
 * Fills the activity's track-info fields for an item that has no details besides its title and
 * description, blanking the rest and clearing any pending info task, then removes dialog 3 and
 * shows dialog 2.
 */
package com.elvenix.GeorgesWassouf;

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
        activity.mPendingInfoTask = null;
        activity.mGettingTrackInfo = null;
        activity.mTrackInfoTitle = item.title;
        activity.mTrackInfoArtist = "";
        activity.mTrackInfoAlbum = "";
        activity.mTrackInfoYear = "";
        activity.mTrackInfoShoutcast = "";
        activity.mTrackInfoDescription = item.description;
        activity.mShowingTrackInfo = true;
        activity.showDialog(2);
    }
}
