/*
 * Runs when track info cannot be fetched: dismisses the dialog with id 3 on the owner activity,
 * then shows a long error toast.
 */
package com.elvenix.GeorgesWassouf;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
    final Audio282540 owner;

    ErrorToastRunnable(Audio282540 activity){
        owner = activity;
    }

    @Override
    public final void run(){
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
