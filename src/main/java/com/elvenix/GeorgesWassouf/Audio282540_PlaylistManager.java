/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action in onHandleIntent. Each step records its progress through
 * setStatus, which writes the status name to a private SharedPreferences file so the static
 * readStatus helpers can query it from other components, and each outcome goes out as a local
 * broadcast. A loaded or expanded playlist is kept in the static currentPlaylist, which
 * ACTION_EXPAND reads as its source and ACTION_SAVE writes out, so unless setCurrentPlaylist
 * supplied one, a load must succeed before expand or save has anything to work on. Cancel requests
 * are acted on in onStartCommand by setting flags that the worker checks between steps.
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

public class Audio282540_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark these objects
     * cancelled while onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast
     * report its name, so callers set the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by an ACTION_CANCEL in onStartCommand, and checked after a load returns and before
     * an expansion starts.
     */
    private volatile boolean cancelled;

    //  Holds a reference to the current playlist
    //  (including expanded playlist, after expanding ended OK)
    private static Playlist currentPlaylist;

    //  Intent actions
    public static final String ACTION_LOAD =
        getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND =
        getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE =
        getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL =
        getActionPrefix() + "action.CANCEL";

    //  Broadcast actions
    public static final String BROADCAST_ERROR =
        getActionPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Carries EXTRA_STATUS so receivers can tell a stale file, a missing file and a read error
     * apart.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    //  Intent extras
    public static final String EXTRA_FILENAME =
        "com.elvenix.GeorgesWassouf.PlaylistManager.extra.FILENAME";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string; the expanded playlist is then
     * saved to that same filename.
     */
    public static final String EXTRA_AUTO_SAVE =
        "com.elvenix.GeorgesWassouf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID =
        "com.elvenix.GeorgesWassouf.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "com.elvenix.GeorgesWassouf.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.elvenix.GeorgesWassouf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.elvenix.GeorgesWassouf.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS =
        "com.elvenix.GeorgesWassouf.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
        "com.elvenix.GeorgesWassouf.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses DEFAULT_MAX_PLAYLIST_AGE_MILLISECS.
     */
    public static final String EXTRA_MAX_AGE =
        "com.elvenix.GeorgesWassouf.PlaylistManager.extra.MAX_AGE_MILLISECS";

    //  Default extras values
    public static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    public Audio282540_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio282540_PlaylistManager.class.getSimpleName());
    }

    /**
     * The max age is set to 0, so a playlist built with this intent is read whatever its
     * timestamp; filename checks happen later in onHandleIntent.
     */
    static Intent createLoadIntent(Context context,
        String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Audio282540_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, (long) 0);
        return intent;
    }

    /**
     * Returns null on cancel, read error, missing file or stale file. For cancel the status is not
     * changed here, so it stays LOADING; a file the loader cannot read is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        // Stored in the field before load starts so onStartCommand or onDestroy can set it to
        // CANCELLED while load runs.
        loader = new Playlist.PlaylistLoader();

        if (loader == null)
            return null;

        Playlist playlist = null;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        try {
            // Taken before loading so the age is measured against when this request began, not
            // when reading finished.
            long now = System.currentTimeMillis();

            loader.load(this, filename);

            // On cancel nothing is written here and null is returned; onHandleIntent then sees
            // loader.isCancelled() and reports CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                //  Cancelled or failed
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            //  Check if playlist is expired
            long diff = now - loader.timestamp;

            // A negative diff means a timestamp in the future and counts as stale too. With
            // maxAgeMs 86,400,000 and a file written 25 hours ago, diff is 90,000,000, so the
            // status becomes STALE and readPlaylist is never called.
            if (maxAgeMs > 0 && ((diff < 0) || (diff > maxAgeMs))) {
                status = PlaylistStatus.STALE;
                setStatus(status);
                return playlist;
            }

            // Only this path reads the tracks and notifies AudioService; currentPlaylist is
            // assigned afterwards by onHandleIntent.
            playlist = loader.readPlaylist(this);
            status = PlaylistStatus.FRESH;
            setStatus(status);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException e) {
            // This catch must come before the IOException one because FileNotFoundException is its
            // subclass.
            status = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }

        // Both catch paths end here, and the playlist is still null.
        setStatus(status);

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename is reported as ERROR_SAVING without touching the loader, and
        // the error broadcast then carries no filename extra when it is null.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set before writing so that onDestroy, which skips cancelling the loader while the status
        // is SAVING, lets the write finish.
        setStatus(PlaylistStatus.SAVING);

        // Replaces any earlier loader in the field, so later cancel requests reach this save.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null)
            return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            //  Broadcast the playlist status to local listeners
            Intent playlistSaved = new Intent();
            playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
            playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
            playlistSaved.putExtra(EXTRA_FILENAME, filename);

            // Sent only when save returned without an exception; an IOException falls through to
            // ERROR_SAVING below.
            broadcaster.sendBroadcast(playlistSaved);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // The preference file name and the "STATUS" key must match readStatus. commit() writes
        // synchronously, so the new status is stored before the caller goes on to broadcast.
        SharedPreferences prefs = getSharedPreferences("com.elvenix.GeorgesWassouf.Audio282540.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the status field as it stands, so every caller sets the failing status first; null
     * filename or playlistId extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when no status has ever been written; otherwise it turns the stored name
     * back into the enum constant written by setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
            "com.elvenix.GeorgesWassouf.Audio282540.PlaylistManager",
            Context.MODE_PRIVATE);
        if ((prefs != null) &&
            (prefs.contains("STATUS"))) {
            currentStatus = PlaylistStatus.valueOf(
                prefs.getString("STATUS",
                PlaylistStatus.UNKNOWN.name()));
        }

        return currentStatus;
    }

    /**
     * Reads the stored status rather than the field, so it works from any component holding a
     * ContextWrapper, without an instance of the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);

        return ((currentStatus == PlaylistStatus.LOADING) ||
            (currentStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);

        return ((currentStatus == PlaylistStatus.SAVING) ||
            (currentStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);

        return (currentStatus == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return "com.elvenix.GeorgesWassouf.Audio282540.PlaylistManager.";
    }

    /**
     * currentPlaylist is static, so it outlives each service instance and is shared by every
     * caller in the process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set up before any intent is handled; every broadcast path in onHandleIntent,
        // savePlaylist and broadcastError uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a load is marked cancelled; a running or
        // pending expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();

        // Load flow: LOADING is stored first, then the filename is checked, then loadPlaylist
        // runs, and the result is broadcast as loaded or not loaded.
        if (ACTION_LOAD.equals(action)) {
            //  Loading
            setStatus(PlaylistStatus.LOADING);

            final String filename =
                intent.getStringExtra(EXTRA_FILENAME);

            final long maxAge =
                intent.getLongExtra(EXTRA_MAX_AGE, 
                    DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);

            //  Check for missing/invalid filename
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);

            // A cancellation from any of the three sources wins over whatever loadPlaylist stored,
            // so a cancelled load is reported as CANCELLED_LOADING even if the file was stale or
            // missing.
            if (cancelled || 
                ((loader != null) && loader.isCancelled()) ||
                ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            //  Broadcast the playlist status to local listeners
            Intent intent_local = null;

            // currentPlaylist is assigned before the broadcast so receivers calling
            // getCurrentPlaylist already see the new playlist.
            if (playlist != null) {
                intent_local = new Intent();
                intent_local.setAction(BROADCAST_PLAYLIST_LOADED);
                intent_local.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                    intent_local.putExtra(EXTRA_FILENAME, filename);
                    intent_local.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(intent_local);
            }
            else {
                intent_local = new Intent();
                intent_local.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intent_local.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells receivers why nothing was loaded, for example STALE, NOT_FOUND or
                    // ERROR_LOADING, as set in loadPlaylist.
                    intent_local.putExtra(EXTRA_STATUS, status.name());
                    intent_local.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent_local);
            }
        }

        else if (ACTION_EXPAND.equals(action)) {
            //  Expanding
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            // A local copy keeps the source fixed even if setCurrentPlaylist replaces the static
            // field during expansion.
            Playlist playlistInProgress = currentPlaylist;

            //  Nothing to expand
            if (playlistInProgress == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Kept so error broadcasts after expansion still name the source playlist.
            String playlistToBroadcast = playlistInProgress.id;

            // Each of the four ids is passed to getStringArray below, so each must name a
            // string-array resource.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String destinationFile = intent.getStringExtra(EXTRA_FILENAME);
            // An empty destination turns auto-save off. A null one leaves the extra in charge, and
            // savePlaylist then rejects the null filename with ERROR_SAVING.
            final boolean autoSaveAfterExpanding = 
                ("".equals(destinationFile))?
                false : intent.getBooleanExtra(EXTRA_AUTO_SAVE, false);

            //  If cancelled, nothing gets expanded
            if (cancelled) {
                // A cancel received before this point stops the expansion before any resources are
                // read.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistInProgress.id);
                return;
            }

            else if (playlistInProgress != null) {
                final Resources resources = getResources();

                if (resources != null) {
                    // Assigned to the field before building so a cancel request can reach this
                    // expander while tracks are being added.
                    expander = new Playlist.PlaylistExpander(playlistInProgress.id, playlistInProgress.title);
                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        //  Set default values
                        expander.creator = playlistInProgress.creator;
                        expander.info = playlistInProgress.info;
                        expander.annotation = playlistInProgress.annotation;
                        expander.image = playlistInProgress.image;

                        // build() gives the expanded playlist; a null result is reported as
                        // ERROR_EXPANDING below.
                        playlist = expander.addTracks(
                            files,
                            titles,
                            descriptions,
                            trackTypes).build();
                    }
                }
            }

            //  If cancelled, no need to continue
            if ((expander != null) && expander.isCancelled()) {
                // Cancellation is checked before the result, so a playlist built while cancel
                // arrived is dropped.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToBroadcast);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist, which becomes currentPlaylist below.
                AudioService.onPlaylistExpanded(playlist);
                
                //  Broadcast the playlist status to local listeners
                Intent intent_local = null;

                if (playlist != null) {
                    intent_local = new Intent();
                    intent_local.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intent_local.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the source, so a later ACTION_SAVE writes the
                    // expanded version.
                    currentPlaylist = playlist;
                    intent_local.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(intent_local);
                }

                // Runs after the expanded broadcast; a failed save then changes the stored status
                // from EXPANDED to ERROR_SAVING.
                if (autoSaveAfterExpanding)
                    savePlaylist(playlist, destinationFile);
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistToBroadcast);
            }
        }

        else if (ACTION_SAVE.equals(action)) {
            // Stored before the filename is read; savePlaylist either sets SAVING again or
            // switches to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            final String filename =
                intent.getStringExtra(EXTRA_FILENAME);

            // Saves whatever the static currentPlaylist holds at this moment; null ends as
            // ERROR_SAVING.
            savePlaylist(
                getCurrentPlaylist(),
                filename);
        }

        else if (ACTION_CANCEL.equals(action)) {
            //  Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, final int flags, int startId) {
        // Cancel is handled here because onStartCommand runs as soon as the intent arrives, while
        // onHandleIntent would reach it only after the current request finished.
        if (intent != null) {
            final String action = intent.getAction();
            //  Are we cancelling the current load/expand?
            if (ACTION_CANCEL.equals(action)) {
                //  Flag the current load/expand as cancelled
                cancelled = true;

                // Sets the state field directly; onHandleIntent later reads it back through
                // isCancelled().
                if (loader != null) {
                    //  Ask the loader to stop at the next opportunity
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                //  No longer needed, can stop service now
                stopSelf();
            }
        }

        // The super call still queues every intent, ACTION_CANCEL included, which onHandleIntent
        // ignores; stopSelf above also leads to onDestroy, which cancels again.
        return super.onStartCommand(intent, flags, startId);
    }
}
