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

/**
 * This is a service for loading, expanding and saving playlists.
 *
 */
public class Audio282554_PlaylistManager extends IntentService {
	
	
	/**
	 * The name of the shared preferences file.
	 */
	private static final String PREFS_NAME = "com.elvenix.GeorgesWassouf.Audio282554.PlaylistManager";
	
	/**
	 * The key in {@link #PREFS_NAME} for storing the status code
	 */
	private static final String STATUS_SP_KEY = "STATUS";
	
	
	/**
	 * Actions accepted by onHandleIntent are this prefix plus LOAD, EXPAND, SAVE or CANCEL.
	 */
	private static final String ACTION_PREFIX = "com.elvenix.GeorgesWassouf.Audio282554.PlaylistManager.action.";
	
	/**
	 * String prefixed to actions sent as broadcast intents.
	 */
	private static final String BROADCAST_ACTION_PREFIX = PREFS_NAME + ".broadcast.";
	
	/**
	 * Action broadcast intent upon successfully loading the playlist file
	 */
	private static final String PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	
	/**
	 * Action broadcast intent if unable to load the playlist file
	 */
	private static final String PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	
	/**
	 * Action broadcast intent upon successfully expanding the playlist
	 */
	private static final String PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	
	/**
	 * Action broadcast intent upon successfully saving the playlist
	 */
	private static final String PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * Action broadcast intent if an error occurred.
	 */
	private static final String ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	
	
	
	
	// Parameters
	/**
	 * String prefixed to the names of intent extras.
	 */
	private static final String EXTRA_PREFIX = "com.elvenix.GeorgesWassouf.PlaylistManager.extra.";
	
	/**
	 * Extra holding the name of the playlist file.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	/**
	 * Resource IDs of the string arrays the EXPAND action reads: files, titles, descriptions and
	 * track types. A missing extra yields 0, which getStringArray rejects with
	 * Resources.NotFoundException.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/**
	 * Extra used with the LOAD action, to specify how old, in milliseconds,
	 * a loaded playlist may be before it is {@link PlaylistStatus#STALE}.
	 * Zero or a negative number disables this check.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * Carries the playlist id in PLAYLIST_LOADED, PLAYLIST_EXPANDED and some ERROR broadcasts.
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * Carries the PlaylistStatus name in PLAYLIST_NOT_LOADED and ERROR broadcasts.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * Flag used with the EXPAND action: when set, the expanded playlist is saved
	 * to the file named by {@link #EXTRA_FILENAME}.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * a singleton of the current playlist. not thread-safe
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker
	 * thread, hence the volatile fields below.
	 */
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by CANCEL and never cleared here, so it also affects intents handled later by the
	 * same service instance.
	 */
	private volatile boolean cancelled;
	
	
	/**
	 * 24 hours: 24 * 3,600,000 = 86,400,000 ms. Used only when a LOAD intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLIS = 24L * 3600000L;
	
	public Audio282554_PlaylistManager() {
		super("Audio282554_PlaylistManager");
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
   		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}
	
	
	/**
     * Prefix of the actions, starting with the package name
     */
	public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }
	
	
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_PREFIX + "LOAD", null, ctx, Audio282554_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the staleness check and overrides DEFAULT_MAX_AGE_MILLIS, so a file of any
		// age is loaded.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * @param filename	the name of the playlist file
	 * @param maxAgeMillis	how old the playlist can be to be considered FRESH.
	 * 						Use 0 or less to disable this check.
	 * @return the playlist loaded from the file, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				// Returns null; on cancel without touching the status, which stays LOADING, and a
				// failed read is ERROR_LOADING. onHandleIntent then reports cancellation or
				// PLAYLIST_NOT_LOADED.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// Age is measured from when loading began. A timestamp in the future, giving a
				// negative age, also counts as stale. Example: a max of 86,400,000 and a timestamp
				// 90,000,000 ms before start gives STALE.
				long ageMillis = start - loader.timestamp;
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Status becomes FRESH and AudioService is notified before the caller broadcasts
				// PLAYLIST_LOADED.
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null or empty playlist or filename, or an IOException while saving, ends in ERROR_SAVING
	 * plus an ERROR broadcast. Success ends in SAVED plus PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Reads the status last persisted by setStatus. It works without a running service and may
	 * report a state left by an instance that no longer runs. valueOf throws if the stored name is
	 * not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS_SP_KEY)) {
			retval = PlaylistStatus.valueOf(sp.getString(STATUS_SP_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onDestroy() {
		// don't cancel the loader while saving
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			// Loader cancellation is skipped while status is SAVING so that a save in progress can
			// finish writing the file.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here, on the main thread, because onHandleIntent handles intents one
		// at a time and would reach it only after the current work ends. The intent is still
		// queued below, where onHandleIntent ignores it.
		if (intent != null && (ACTION_PREFIX + "CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "LOAD").equals(action)) {
				// Persisted before the filename is checked, so readers see LOADING even for an
				// invalid request until ERROR_LOADING replaces it.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// cancelled while loading?
					if (cancelled 
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						// Cancellation wins over a loaded playlist; currentPlaylist is then left
						// unchanged.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						Intent i = new Intent();
						i.setAction(PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
					else if (playlist != null) {
						Intent i = new Intent();
						i.setAction(PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting so receivers calling getCurrentPlaylist() see
						// the new playlist.
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ((ACTION_PREFIX + "EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist toBeExpanded = getCurrentPlaylist();
				if (toBeExpanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = toBeExpanded.id;
				
				// get the resource IDs
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, toBeExpanded.id);
					return;
				}
				else if (toBeExpanded != null) {
    				Resources r = getResources();
    				if (r != null) {
    					expander = new Playlist.PlaylistExpander(toBeExpanded.id, toBeExpanded.title);
    					if (expander != null) {
    						final String[] files = r.getStringArray(filesResId);
        					final String[] titles = r.getStringArray(titlesResId);
        					final String[] descriptions = r.getStringArray(descriptionsResId);
        					final String[] trackTypes = r.getStringArray(trackTypesResId);
        					
        					// copy the playlist's settings to the expander
        					expander.creator = toBeExpanded.creator;
        					expander.info = toBeExpanded.info;
        					expander.annotation = toBeExpanded.annotation;
        					expander.image = toBeExpanded.image;
        					
        					expandedPlaylist = expander
        						.addTracks(files, titles, descriptions, trackTypes)
        						.build();
    					}
    				}
				}
				// cancelled while expanding?
				if ((expander != null) && expander.isCancelled()) {
					// Checked before the result so a cancelled expansion never replaces
					// currentPlaylist.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					Intent i = new Intent();
					i.setAction(PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast for the same reason as after LOAD.
					currentPlaylist = expandedPlaylist;
					i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(i);
					
					// Saving comes after the broadcast, so receivers get PLAYLIST_EXPANDED first,
					// then PLAYLIST_SAVED or ERROR.
					if (saveAfter) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ((ACTION_PREFIX + "SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds. If it is null, the result is ERROR_SAVING.
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if ((ACTION_PREFIX + "CANCEL").equals(action)) {
				// handled in onStartCommand()
			}
		}
	}
	
	/**
	 * The field is set first so broadcasts built afterwards carry the new name. commit() writes
	 * synchronously, so readStatus sees the value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// save status to shared preferences
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor edit = sp.edit();
			if (edit != null) {
				edit.putString(STATUS_SP_KEY, newStatus.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS comes from the current status, so callers call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Shared by all instances and written from the worker thread without synchronization.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * @return the playlist. not thread-safe
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
