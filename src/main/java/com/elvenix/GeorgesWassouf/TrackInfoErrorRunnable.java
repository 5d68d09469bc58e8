/*
 * Removes dialog 3 from the Audio282546 instance and shows a long toast saying track info could
 * not be fetched.
 */
package com.elvenix.GeorgesWassouf;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	private final Audio282546 outer;

	TrackInfoErrorRunnable(final Audio282546 outer) {
		this.outer = outer;

	}

	@Override
	public final void run() {
		outer.removeDialog(3);
        Toast.makeText(outer,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
	} // run()
}
