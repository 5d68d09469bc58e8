/*
 * Failure path of a track info request on Audio282563. It ends dialog 3 and tells the user with a
 * long toast, and dialog 2 is not opened.
 */
package com.elvenix.GeorgesWassouf;

import android.widget.Toast;

/**
 * Uses dialogs and a Toast, so it must run on the UI thread.
 */
final class Audio282563TrackInfoErrorRunnable implements Runnable {
    final Audio282563 activity;
    Audio282563TrackInfoErrorRunnable(Audio282563 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The track info fields are left unchanged.
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
