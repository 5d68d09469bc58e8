/*
 * Dialog 3 is removed and both pending task references are nulled before any field is written.
 * Unlike the Audio282554 and Audio282566 callbacks, it resets mTrackInfoScrollY itself and sets no
 * dialog text before showDialog(2).
 */
package com.elvenix.GeorgesWassouf;

/**
 * Fills the activity's track info fields for one item and then opens dialog 2.
 */
final class Audio282563TrackInfoCallback implements TrackInfoListener {
    final Audio282563 activity;
    final AudioItem item;

    Audio282563TrackInfoCallback(Audio282563 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo theInfo) {
        activity.removeDialog(3);
        // Both references are cleared, so neither still points at this finished request.
        activity.mPendingInfoTask = null;
        activity.mGettingTrackInfo = null;

        activity.mTrackInfoTitle = item.title;
        // With no info available, the item's own title is still shown, with artist, album and year
        // blank.
        if (theInfo != null) {
            activity.mTrackInfoArtist = theInfo.artist;
            activity.mTrackInfoAlbum = theInfo.album;
            activity.mTrackInfoYear = theInfo.year;
        }
        else {
            activity.mTrackInfoArtist = "";
            activity.mTrackInfoAlbum = "";
            activity.mTrackInfoYear = "";
        }

        // Always cleared, whatever info arrives.
        activity.mTrackInfoShoutcast = "";
        // The description is always the item's own, as the title is; only artist, album and year
        // depend on theInfo.
        activity.mTrackInfoDescription = item.description;
        // A new item's info opens at its top, not at a scroll offset kept from an earlier one.
        activity.mTrackInfoScrollY = 0;

        // The flag is what the saved state (onSaveInstanceState) records to show the dialog again.
        activity.mShowingTrackInfo = true;
        activity.showDialog(2);
    }
}
