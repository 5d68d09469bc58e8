/*
 * Runs playlist work on a background worker thread, one queued intent at a time: it loads a saved
 * playlist from a file, expands the current playlist with tracks taken from string-array
 * resources, or saves it. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, so other components can poll it through the static getStatus helpers, and each
 * outcome is announced as a local broadcast. The static currentPlaylist carries a loaded playlist
 * into a later expand or save. Cancel intents are caught in onStartCommand on the main thread and
 * set volatile flags that the worker checks after each step.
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

public class Audio282566_PlaylistManager extends IntentService {
  /**
   * Used only as the default when a load intent lacks the max-age extra: 1 × 24 × 60 × 60 × 1000 =
   * 86,400,000 ms. createLoadIntent always sends 0 instead, which turns the age check off.
   */
  private static final long MAX_AGE_MILLISECS = 1L * 24L * 60L * 60L * 1000L; // 1 day in milliseconds

  // Most recently loaded or expanded playlist, shared with the rest of the app.
  private static Playlist currentPlaylist;

  /**
   * These fields are volatile because the worker thread writes them while onStartCommand and
   * onDestroy read them on the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Only ever set to true, so on this instance every later load or expand reports cancellation.
   * SAVE intents never check it.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;

  public Audio282566_PlaylistManager() {
    super("Audio282566_PlaylistManager");
  }

  /**
   * Sets the max age to 0, so loadPlaylist accepts the file however old its stored timestamp is.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio282566_PlaylistManager.class);
  intent.putExtra(EXTRA_FILENAME, filename);
  intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
  return intent;
  }

  /**
   * Returns a playlist only when the loader finished without cancelling or failing and the data is
   * fresh. Otherwise it returns null with the reason left in status (STALE, NOT_FOUND,
   * ERROR_LOADING). A cancelled loader leaves status at LOADING, and the caller detects the
   * cancellation itself.
   */
  private Playlist loadPlaylist(String filename, long max_age_millisecs) {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try {
        // Captured before load, so the age is measured from the start of the load.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
          long age_millisecs = now - this.loader.timestamp;
          // For example, with max 86,400,000 and a timestamp 90,000,000 ms before now, the age
          // exceeds the max and the result is STALE. A timestamp later than now (negative age) is
          // also treated as stale. A max of 0 or less skips the check entirely.
          if ((max_age_millisecs > 0) && ((age_millisecs < 0) || (age_millisecs > max_age_millisecs))) {
            this.setStatus(PlaylistStatus.STALE);
          } else {
            playlist = this.loader.readPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, before the caller updates currentPlaylist and broadcasts.
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (this.loader.hasFailed()) {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        this.setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * A null playlist or a null or empty filename skips the save. That case, like an IOException,
   * falls through to ERROR_SAVING and an error broadcast. Only success returns early after the
   * PLAYLIST_SAVED broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      this.setStatus(PlaylistStatus.SAVING);
      // Replaces the loader used by any earlier load, so a later cancel targets this save.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader != null) {
        try {
          this.loader.save(this, filename);
          this.setStatus(PlaylistStatus.SAVED);

          // Broadcast that the playlist was saved.
          Intent intent = new Intent();
          intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(EXTRA_FILENAME, filename);
          this.broadcastManager.sendBroadcast(intent);

          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    this.setStatus(PlaylistStatus.ERROR_SAVING);
    this.broadcastError(filename, null);
  }

  /**
   * Uses commit rather than apply so the preference is written synchronously, and getStatus called
   * from another component sees the new value at once.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPref != null) {
      SharedPreferences.Editor editor = sharedPref.edit();
      if (editor != null) {
        editor.putString(PREFS_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends the current status name, so callers set the status first. Filename and playlist id are
   * added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  private static final String ACTION_PREFIX = "com.elvenix.GeorgesWassouf" + ".Audio282566" + ".PlaylistManager" + ".";
  // Extras use a prefix without the ".Audio282566" part.
  private static final String EXTRA_PREFIX = "com.elvenix.GeorgesWassouf" + ".PlaylistManager" + ".";
  private static final String PREFS_NAME = "com.elvenix.GeorgesWassouf" + ".Audio282566" + ".PlaylistManager";
  private static final String PREFS_STATUS = "STATUS";

  public static String getActionPrefix() { return ACTION_PREFIX; }

  private static final String ACTION_LOAD = ACTION_PREFIX + "action" + ".LOAD";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra" + ".FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra" + ".MAX_AGE_MILLISECS";
  private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast" + ".PLAYLIST_LOADED";
  private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast" + ".PLAYLIST_NOT_LOADED";

  private static final String ACTION_EXPAND = ACTION_PREFIX + "action" + ".EXPAND";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra" + ".FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra" + ".TITLES_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra" + ".TRACK_TYPES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra" + ".DESCRIPTIONS_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra" + ".SAVE_AFTER_EXPANDING";
  private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast" + ".PLAYLIST_EXPANDED";

  private static final String ACTION_SAVE = ACTION_PREFIX + "action" + ".SAVE";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra" + ".PLAYLIST_ID";
  private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast" + ".PLAYLIST_SAVED";

  private static final String ACTION_CANCEL = ACTION_PREFIX + "action" + ".CANCEL";

  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra" + ".STATUS";
  private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast" + ".ERROR";

  static Playlist getCurrentPlaylist() { return currentPlaylist; }

  static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

  /**
   * Returns UNKNOWN when no status has been stored yet. Stored values always come from
   * status.name() in setStatus, so valueOf maps them back to the same constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if ((sharedPref != null) && sharedPref.contains(PREFS_STATUS)) {
      status = PlaylistStatus.valueOf(sharedPref.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Both helpers read the persisted status, not the field, so they work from any component that
   * holds a context.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before any handler runs, because each branch of onHandleIntent broadcasts
    // through it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running load is cancelled, but not while status is SAVING, so a save in progress is
    // allowed to finish when the service is torn down.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isLoading() || this.loader.isSaving())) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is persisted before the filename is validated, so pollers see activity even for
        // a request that fails immediately.
        this.setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
        if ((filename == null) || ("".equals(filename))) {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          this.broadcastError(filename, null);
        } else {
          Playlist localPlaylist = loadPlaylist(filename, max_age_millisecs);
          // Checked after the load returns, covering the service flag, this loader, and an
          // expander left over from an earlier expand on this instance.
          if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(filename, null);
          } else if (localPlaylist != null) {
            if (localPlaylist != null) {
              // Broadcast that the playlist was loaded.
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist changes only on a successful load, so a failed load keeps the
              // previous playlist.
              currentPlaylist = localPlaylist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);
              this.broadcastManager.sendBroadcast(broadcastIntent);
            }
          } else { // No playlist loaded.
            // Broadcast that the playlist was not loaded and the reason why. (status)
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is whatever loadPlaylist left, which tells receivers why nothing was
            // loaded.
            broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        Playlist expanded = null;
        this.setStatus(PlaylistStatus.EXPANDING);
        // Takes a snapshot, because currentPlaylist is static and can be replaced while this runs.
        // With no current playlist, the branch at the end reports ERROR_EXPANDING without an id.
        final Playlist basePlaylist = currentPlaylist;
        if (basePlaylist != null) {
          final String playlistId = basePlaylist.id;
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this check, but savePlaylist then rejects it and reports
          // ERROR_SAVING.
          final boolean save = (!("".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
          if (this.cancelled) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, basePlaylist.id);
            return;
          } else if (basePlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
              if (this.expander != null) {
                String[] fileNames = resources.getStringArray(filesResId);
                String[] trackTitles = resources.getStringArray(titlesResId);
                String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Copies the base playlist's metadata so the expanded playlist keeps its creator,
                // info, annotation and image.
                this.expander.creator = basePlaylist.creator;
                this.expander.info = basePlaylist.info;
                this.expander.annotation = basePlaylist.annotation;
                this.expander.image = basePlaylist.image;
                // The four arrays are passed together to addTracks, one resource id each, as read
                // from the intent.
                expanded = this.expander.addTracks(fileNames, trackTitles, trackDescriptions, trackTypes).build();
              }
            }
          }
          // Checked after build because a cancel can arrive while the tracks are being added.
          if ((this.expander != null) && (this.expander.isCancelled())) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlistId);
          } else if (expanded != null) {
            this.setStatus(PlaylistStatus.EXPANDED);
            // AudioService is notified before currentPlaylist is replaced and the broadcast is
            // sent.
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null) {
              // Broadcast that the playlist was expanded.
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expanded;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
              this.broadcastManager.sendBroadcast(broadcastIntent);
            }
            // Saving after the broadcast moves status from EXPANDED to SAVING, then to SAVED or
            // ERROR_SAVING.
            if (save) {
              savePlaylist(expanded, filename);
            }
          } else {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, playlistId);
          }
        } else {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // With no current playlist, savePlaylist reports ERROR_SAVING with this filename.
        this.setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final Playlist basePlaylist = currentPlaylist;
        savePlaylist(basePlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        this.cancelled = true;
        if (loader != null) {
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null) {
          this.expander.cancel();
        }
        // Stopping the service triggers onDestroy, which again cancels any loader or expander
        // still marked as running.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
