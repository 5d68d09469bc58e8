package com.elvenix.GeorgesWassouf;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be fetched.
 *
 */
final class UnableToGetInfoTask implements Runnable {
	
	private final Audio282559 audio282559;
	
	UnableToGetInfoTask(Audio282559 audio282559) {
		this.audio282559 = audio282559;
	}
	
	@Override
	public final void run() {
		// Only the progress dialog is removed; the track info fields are left unchanged.
		final Audio282559 a = audio282559;
		// stop the progress dialog
		a.removeDialog(3);
		// show the toast
		Toast.makeText(a, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
