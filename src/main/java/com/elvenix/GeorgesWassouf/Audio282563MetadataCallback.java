/*
 * Pairs a metadata load with the item it was started for. A result goes to
 * Audio282563.showTrackInfo, and a failed load may leave its URL in mLastBad7Html.
 */
package com.elvenix.GeorgesWassouf;

/**
 * Ties one AudioItem to the activity so the loader's result is shown for the track it was
 * requested for.
 */
final class Audio282563MetadataCallback implements MetadataTask.DataCallback {

    final Audio282563 activity;
    final AudioItem item;

    Audio282563MetadataCallback(Audio282563 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        // The result is passed on as is; this class does no checking of it.
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String remoteURL, int errorResult) {
        // only these two error codes record the failed URL
        switch (errorResult) {
            case -3:
            case -1:
                // The latest qualifying URL overwrites any earlier one.
                activity.mLastBad7Html = remoteURL;
                break;
        }
    }
}
