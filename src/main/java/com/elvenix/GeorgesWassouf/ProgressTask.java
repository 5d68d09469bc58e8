package com.elvenix.GeorgesWassouf;

import android.os.AsyncTask;

/**
 * A "Track info" lookup: it runs while the screen shows its progress dialog, and its result
 * reaches the screen's callback on the UI thread. A screen keeps the one that runs, to cancel it
 * when the progress dialog is cancelled or the screen goes away; a cancelled task reports nothing.
 */
abstract class ProgressTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
