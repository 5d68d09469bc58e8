/*
 * Failure path of a track info request. Unlike the reset runnable, it writes none of the track
 * info fields and never opens dialog 2.
 */
package com.elvenix.GeorgesWassouf;

import android.widget.Toast;

final class Audio282554TrackInfoErrorRunnable implements Runnable {
	private final Audio282554 outer;

	Audio282554TrackInfoErrorRunnable(final Audio282554 outer) {
		this.outer = outer;

	}

	@Override
	public final void run() {
		// Removes dialog 3, then reports the failure with a long toast.
		outer.removeDialog(3);
        Toast.makeText(outer,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
	} // run()
}
