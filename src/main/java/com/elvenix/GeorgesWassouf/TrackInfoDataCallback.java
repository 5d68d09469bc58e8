/*
 * Forwards a metadata lookup's result to the owner's showTrackInfoDialog for this item; on error,
 * it keeps the returned HTML on the owner only for status -3 or -1.
 */
package com.elvenix.GeorgesWassouf;

final class TrackInfoDataCallback implements MetadataTask.DataCallback {
    final Audio282540 owner;
    final AudioItem item;

    TrackInfoDataCallback(Audio282540 activity, AudioItem i){
        owner = activity;
        item = i;
    }

    @Override
    public final void onResult(LoadResult result){
        owner.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onError(String html, int status){
        if ((status == -3) || (status == -1))
            owner.lastHtml = html;
    }
}
