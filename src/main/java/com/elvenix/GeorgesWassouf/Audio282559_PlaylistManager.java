/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a saved
 * playlist, EXPAND adds tracks from resource string arrays to the current playlist, and SAVE
 * writes it to a file. Each step records its progress through setStatus, which updates a volatile
 * field and a private SharedPreferences entry, so the static readStatus helpers can report it to
 * other components. Results go out as local broadcasts (loaded, not loaded, expanded, saved or
 * error) carrying filename, playlist id or status extras. The static currentPlaylist links the
 * steps, so EXPAND and SAVE need an earlier successful LOAD, EXPAND or setCurrentPlaylist. CANCEL
 * is caught in onStartCommand on the main thread and sets flags that the worker checks.
 */
package com.elvenix.GeorgesWassouf;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio282559_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file, which in this class holds only the "STATUS" key.
     */
    private static final String PREF_NAME = "com.elvenix.GeorgesWassouf.Audio282559.PlaylistManager";

    /**
     * Every action and broadcast name in this class begins with this prefix, including its
     * trailing dot, while the extra keys use a different prefix that lacks the Audio282559 part.
     */
    private static final String PLAYLIST_MGR_PREFIX = "com.elvenix.GeorgesWassouf.Audio282559.PlaylistManager.";

    public static String getPrefix() {
        return PLAYLIST_MGR_PREFIX;
    }

    /**
     * The stored string is always written by setStatus as an enum name, so valueOf maps it back to
     * the same constant; if nothing has been stored yet, the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * EXPANDING counts as both loading and saving, so isLoadingOrExpanding and isSavingOrExpanding
     * are both true while an expansion runs.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio282559_PlaylistManager() {
        super("Audio282559_PlaylistManager");
    }

    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is not marked cancelled, so a save in progress is
        // left to finish; in any other status, a loader that is still loading or saving is
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isLoading() || storage.isSaving())) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            // The status is set before any check so that isLoadingOrExpanding is already true
            // while the filename is validated.
            if ("com.elvenix.GeorgesWassouf.Audio282559.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.FILENAME");

                // The default of 86,400,000 ms is 24 hours, and a value of 0 or less turns the age
                // check in loadPlaylist off, which is what createLoadIntent asks for.
                final long maxAgeMillis =
                        intent.getLongExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);

                // A missing or empty filename fails at once, and broadcastError adds the FILENAME
                // extra only when it is non-null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation from any source wins over the load result, even a playlist that was
                // read: the CANCEL flag, the loader, or an expander left from an earlier EXPAND in
                // this instance. In that case currentPlaylist is not replaced.
                if (cancelled || storage != null && storage.isCancelled()
                        || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist == null) {
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(
                            "com.elvenix.GeorgesWassouf.Audio282559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This status is whatever loadPlaylist last set: NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    notLoadedIntent.putExtra(
                            "com.elvenix.GeorgesWassouf.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra(
                            "com.elvenix.GeorgesWassouf.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                }
                else {
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(
                                "com.elvenix.GeorgesWassouf.Audio282559.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on a successful load, so a failed load
                        // leaves the previous playlist available for EXPAND and SAVE.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(
                                "com.elvenix.GeorgesWassouf.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra(
                                "com.elvenix.GeorgesWassouf.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    }
                }
            }

            else if ("com.elvenix.GeorgesWassouf.Audio282559.PlaylistManager.action.EXPAND".equals(
                    action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static field is copied to a local so that a concurrent setCurrentPlaylist
                // cannot change the playlist during expansion.
                final Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    final int filesResID =
                            intent.getIntExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.FILES_RES_ID", 0);

                    final int titleResID =
                            intent.getIntExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.TITLES_RES_ID", 0);

                    final int descriptionsResID =
                            intent.getIntExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                    final int trackTypesResID =
                            intent.getIntExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    // This is the same FILENAME extra key that LOAD and SAVE use, split across two
                    // literals. A null name passes the empty check below, but savePlaylist then
                    // reports ERROR_SAVING.
                    final String expandToFileName =
                            intent.getStringExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra"
                                    + ".FILENAME");

                    final boolean save =
                            intent.getBooleanExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
                                    && !"".equals(expandToFileName);

                    // CANCEL arriving before this point stops the expansion before anything is
                    // built, and the error broadcast carries the playlist id.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources == null) {
                            expandedPlaylist = null;
                        }
                        else {
                            // The expander starts from the current playlist's id and title, and
                            // the copies just below carry over the remaining metadata, so only the
                            // track list changes.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (expander == null) {
                                expandedPlaylist = null;
                            }
                            else {
                                final String[] files = resources.getStringArray(filesResID);

                                final String[] titles = resources.getStringArray(titleResID);

                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResID);

                                final String[] trackTypes = resources.getStringArray(trackTypesResID);

                                expander.creator = playlist.creator;
                                expander.info = playlist.info;
                                expander.annotation = playlist.annotation;
                                expander.image = playlist.image;

                                // The four arrays are passed in this order (files, titles,
                                // descriptions, track types) and are read from the resource ids
                                // given in the intent extras.
                                expandedPlaylist =
                                        expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during addTracks or build, from onStartCommand or onDestroy, is
                    // reported as CANCELLED_EXPANDING and leaves currentPlaylist unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else {
                        if (expandedPlaylist != null) {
                            // On success the order is: status EXPANDED, AudioService is notified,
                            // currentPlaylist is replaced and broadcast, then the optional save
                            // moves the status on to SAVING and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                final Intent expandedIntent = new Intent();
                                expandedIntent.setAction(
                                        "com.elvenix.GeorgesWassouf.Audio282559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory(
                                        Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                expandedIntent.putExtra(
                                        "com.elvenix.GeorgesWassouf.PlaylistManager.extra"
                                                + ".PLAYLIST_ID",
                                        expandedPlaylist.id);
                                broadcaster.sendBroadcast(expandedIntent);
                            }

                            if (save) {
                                savePlaylist(expandedPlaylist, expandToFileName);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist.id);
                        }
                    }
                }
                else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.elvenix.GeorgesWassouf.Audio282559.PlaylistManager.action.SAVE".equals(
                    action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds right now; a null playlist or a missing
                // filename ends in ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra"
                                + ".FILENAME"));
            }
            else if ("com.elvenix.GeorgesWassouf.Audio282559.PlaylistManager.action.CANCEL".equals(
                    action)) {
                // cancelling is handled in onStartCommand
                ;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect while an earlier intent is still being handled on the worker. The flag stays
            // set for the rest of this instance's life. The intent is still passed to super below,
            // and onHandleIntent ignores it.
            if ("com.elvenix.GeorgesWassouf.Audio282559.PlaylistManager.action.CANCEL".equals(
                    action)) {
                cancelled = true;

                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf ends the service, and onDestroy repeats the cancellation of any loader
                // or expander still running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the load finishes and is fresh enough; otherwise it returns
     * null with the status set to NOT_FOUND, STALE or ERROR_LOADING. After a cancel it returns
     * null with the status still LOADING, and the caller then sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {
        Playlist result = null;
        // The new loader is stored in the field so that CANCEL and onDestroy can reach it during
        // the load.
        storage = new Playlist.PlaylistLoader();

        if (storage != null) {
            try {
                final long startTimestamp = System.currentTimeMillis();

                storage.load(this, playlistFile);

                if (!storage.isCancelled() && !storage.hasFailed()) {
                    // The age is the start time minus the loader's timestamp. For example, a
                    // timestamp 1,000 ms before the start with a 86,400,000 limit gives an age of
                    // 1,000, which is FRESH. A timestamp after the start gives a negative age,
                    // which is STALE unless the limit is 0 or less.
                    final long loadAge = startTimestamp - storage.timestamp;

                    if (maxAgeMillis <= 0L || loadAge >= 0L && loadAge <= maxAgeMillis) {
                        result = storage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // for NOT_FOUND to be reported apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The save replaces the storage field with a loader wrapping this playlist, so a cancel
        // now targets the save rather than any earlier load.
        storage = new Playlist.PlaylistLoader(playlist);

        if (storage != null) {
            try {
                storage.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(
                        "com.elvenix.GeorgesWassouf.Audio282559.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.FILENAME",
                        filename);
                broadcaster.sendBroadcast(intent);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is set first because broadcasts built afterwards read it. commit writes
     * synchronously, so readStatus in any component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings =
                getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the current field, so callers must call setStatus before this method;
     * the filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        final Intent intent = new Intent();
        intent.setAction(
                "com.elvenix.GeorgesWassouf.Audio282559.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.FILENAME",
                    filename);
        }

        if (playlistID != null) {
            intent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.PLAYLIST_ID",
                    playlistID);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE will use, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The max age of 0 makes loadPlaylist accept a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent =
                new Intent("com.elvenix.GeorgesWassouf.Audio282559.PlaylistManager.action.LOAD",
                        null, context, Audio282559_PlaylistManager.class);
        intent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }
}
