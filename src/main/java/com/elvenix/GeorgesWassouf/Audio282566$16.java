package com.elvenix.GeorgesWassouf;

/**
 * Forwards a stream-info result to the owner for the given item.
 */
final class Audio282566$16
    implements com.elvenix.GeorgesWassouf.MetadataTask.DataCallback
{

    @Override
    public final void onResult(com.elvenix.GeorgesWassouf.LoadResult loadresult)
    {
        owner.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String host, int code)
    {
        // Only codes -3 and -1 record the host. Any other error code is ignored.
        if(code != -3 && code != -1) {
            return;
        }
        owner.lastBadUrl = host;
    }

    Audio282566$16(Audio282566 audio282566, com.elvenix.GeorgesWassouf.AudioItem audioitem)
    {
        owner = audio282566;
        item = audioitem;

    }

    final Audio282566 owner;
    final com.elvenix.GeorgesWassouf.AudioItem item;
}
