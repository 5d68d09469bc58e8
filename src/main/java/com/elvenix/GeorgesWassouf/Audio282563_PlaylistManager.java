/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, and reports each
 * outcome as a local broadcast. Every step records a PlaylistStatus twice: in a volatile field,
 * and in private SharedPreferences that the static getStatus helpers read. A load fills the static
 * current playlist through loadPlaylist. An expand builds a larger playlist on top of the current
 * one from four string-array resources, and can then call savePlaylist. A cancel intent is acted
 * on in onStartCommand on the main thread: it sets a flag, cancels any live loader or expander,
 * and stops the service. Expand and save both read the static current playlist, so they depend on
 * an earlier successful load or expand.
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

public class Audio282563_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Action and broadcast names are built from getActionPrefix(), so changing that prefix renames
     * every ACTION_ and BROADCAST_ constant at once.
     */
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String EXTRA_FILENAME = "com.elvenix.GeorgesWassouf.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.elvenix.GeorgesWassouf.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.elvenix.GeorgesWassouf.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.elvenix.GeorgesWassouf.PlaylistManager.extra.PLAYLIST_ID";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String EXTRA_FILES_RES_ID = "com.elvenix.GeorgesWassouf.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.elvenix.GeorgesWassouf.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elvenix.GeorgesWassouf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.elvenix.GeorgesWassouf.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elvenix.GeorgesWassouf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String SHAREDPREFS_NAME = "com.elvenix.GeorgesWassouf.Audio282563.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Static, so the playlist outlives a single service instance within the process; each new
     * intent reads whatever the last load or expand stored here.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The worker thread writes these fields while onStartCommand and onDestroy read or change them
     * on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Nothing in this class clears this flag, so once it is set, later load and expand intents
     * handled by the same instance take their cancelled branches.
     */
    private volatile boolean cancelled;

    public Audio282563_PlaylistManager() {
        super("Audio282563_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio282563_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, whose check needs
        // maxAgeMillisecs > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, failed, stale, missing or hit an IOException. On
     * cancel the status is left unchanged; a failure without an exception is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        // A fresh loader is stored in the field for each load so that onStartCommand and onDestroy
        // can mark it cancelled while load() runs.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before load(), so the age is measured from when the load
                // began.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return loadedPlaylist;
                }
                // Example: a timestamp 2,000 ms before now with a max age of 1,000 gives age
                // 2,000, which is STALE. A timestamp after now gives a negative age, which is also
                // treated as STALE.
                long age = now - this.loader.timestamp;
                if(maxAgeMillisecs > 0L &&
                        (age < 0L || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                loadedPlaylist = this.loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent stores it as
                // current and broadcasts it.
                AudioService.onPlaylistLoaded(loadedPlaylist);
                return loadedPlaylist;
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The persisted value is read rather than the instance field, so callers outside a running
        // service instance still see the last recorded status.
        SharedPreferences prefs = context.getSharedPreferences(SHAREDPREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, (PlaylistStatus.UNKNOWN.name())));
            }
        }
        return status;
    }

    public static String getActionPrefix() {

        return "com.elvenix.GeorgesWassouf.Audio282563.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These three predicates let other components test for busy states without holding a service
     * reference.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left alone on destruction, so a save already
        // under way is not marked cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work, so pollers see it at once. A cancelled
                // load leaves it in place until the cancel branch below replaces it.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra, the default is 86,400,000 ms (one day). createLoadIntent
                // instead passes 0, which disables the staleness check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist;
                    loadedPlaylist = this.loadPlaylist(filename, maxAge);
                    // A cancel can arrive from the main thread during loadPlaylist, so the flag,
                    // the loader and the expander are all checked after the load returns.
                    if (!(this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        if (loadedPlaylist == null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason set by loadPlaylist, e.g. STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                            return;
                        }
                        if (loadedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(loadedPlaylist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // A loader cancel makes loadPlaylist return without touching the status,
                        // so the status becomes CANCELLED_LOADING here.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    // A null or empty filename never reaches the loader and is reported as
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the current playlist, so it needs an earlier successful load
                // or expand.
                Playlist basePlaylist = getCurrentPlaylist();
                if (basePlaylist != null) {
                    String basePlaylistID = basePlaylist.id;
                    boolean saveAfterExpanding = false;
                    Playlist resultPlaylist = null;
                    // A missing extra yields 0, which is passed straight to getStringArray, so
                    // callers must supply all four resource ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. The save flag can then be
                    // true, and savePlaylist rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else {
                        Resources res = this.getResources();
                        if (res != null) {
                            this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(trackTypesResId);
                                // The base playlist's metadata is copied onto the expander, so the
                                // built result keeps the same annotation, image, creator and info.
                                this.expander.annotation = basePlaylist.annotation;
                                this.expander.image = basePlaylist.image;
                                this.expander.creator = basePlaylist.creator;
                                this.expander.info = basePlaylist.info;
                                resultPlaylist = this.expander.addTracks(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }
                    // The expander can be cancelled from the main thread while addTracks or build
                    // runs, so the check follows the build.
                    if((this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistID);
                        return;
                    }
                    // resultPlaylist stays null only if getResources() returned null or the
                    // expander was null, which leads to ERROR_EXPANDING below.
                    if (resultPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(resultPlaylist);
                        if (resultPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so a later
                            // ACTION_SAVE writes the expanded version.
                            setCurrentPlaylist(resultPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // By this point the EXPANDED broadcast has already gone out.
                            // savePlaylist then moves the status to SAVING and on to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(resultPlaylist, filename);
                            return;
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistID);
                    return;
                }
                // There is no current playlist to expand, so the error broadcast carries neither a
                // filename nor a playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if(ACTION_SAVE.equals(
                    action)) {
                setStatus(PlaylistStatus.SAVING);
                // The filename comes only from the intent. A missing extra makes savePlaylist
                // report ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the save and falls through to the
        // ERROR_SAVING broadcast below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is stored in the field so that onStartCommand can mark it cancelled.
            // onDestroy skips it because the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread as soon as the intent arrives, whereas
        // onHandleIntent waits in the queue. A cancel can therefore reach work that is already
        // running.
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if(this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if(this.expander != null) {
                    this.expander.cancel();
                }

                // stopSelf leads to onDestroy, which cancels any loader or expander that is still
                // loading or pending, unless the status is SAVING.
                this.stopSelf();
            }
        }

        // The cancel intent is still queued by super. When its turn comes, onHandleIntent matches
        // ACTION_CANCEL and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(SHAREDPREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(STATUS_KEY, status.name());
                // commit() writes synchronously, so a getStatus call made right after this returns
                // sees the new status.
                editor.commit();
            }
        }

    }

    /**
     * The reason sent is whatever the status field holds, so every caller sets the failure status
     * before calling this.
     */
    private void broadcastError(String filename, String basePlaylistID) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if(filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if(basePlaylistID != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, basePlaylistID);
        }

        this.broadcastManager.sendBroadcast(broadcast);
    }
}
