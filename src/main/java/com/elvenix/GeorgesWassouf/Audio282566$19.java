package com.elvenix.GeorgesWassouf;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio282566$19
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Audio282566$19(Audio282566 audio282566)
    {
        owner = audio282566;

    }

    final Audio282566 owner;
}
