package com.elvenix.GeorgesWassouf;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be fetched.
 *
 */
final class UnableToGetInfoTask implements Runnable {
	
	private final Audio282559 owner;
	
	UnableToGetInfoTask(Audio282559 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Only the progress dialog is removed; the track info fields are left unchanged.
		// stop the progress dialog
		owner.removeDialog(3);
		// show the toast
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
