package com.elvenix.GeorgesWassouf;

/**
 * Opens the info dialog with only the item's own title and description.
 */
final class Audio282566$18
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.releaseTrackInfoTask();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setTrackInfoDialogText();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio282566$18(Audio282566 audio282566, AudioItem audioitem)
    {
        owner = audio282566;
        item = audioitem;

    }

    final Audio282566 owner;
    final AudioItem item;
}
