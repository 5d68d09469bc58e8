package com.elvenix.GeorgesWassouf;

/**
 * Shows the info dialog using track details when present, else blanks.
 */
final class Audio282566$17
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.releaseTrackInfoTask();
        owner.trackInfoTitle = item.title;
        if(trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setTrackInfoDialogText();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio282566$17(Audio282566 audio282566, AudioItem audioitem)
    {
        owner = audio282566;
        item = audioitem;

    }

    final Audio282566 owner;
    final AudioItem item;
}
