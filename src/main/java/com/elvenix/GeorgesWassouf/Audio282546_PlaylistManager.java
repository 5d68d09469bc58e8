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
 *  Loads, expands and saves a playlist in the background (i.e., in 
 *  another thread), so that the UI remains responsive.
 *  
 *  Reports how the work is going through a stored status and
 *  local broadcasts, and lets the caller request that it abort
 *  what it is doing.
 *  
 */
public class Audio282546_PlaylistManager extends IntentService {

	// Prefix shared by the actions and broadcasts of this service.
	public static String getActionPrefix() {
		// The EXTRA_ keys below use their own prefix, not this one; senders and receivers must use
		// the constants rather than build keys from this prefix.
		return "com.elvenix.GeorgesWassouf.Audio282546.PlaylistManager.";
	}
	
	public static final String 
		ACTION_LOAD = getActionPrefix() + "action.LOAD",
		ACTION_EXPAND = getActionPrefix() + "action.EXPAND",
		ACTION_SAVE = getActionPrefix() + "action.SAVE",
		ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	public static final String 
		EXTRA_FILENAME = "com.elvenix.GeorgesWassouf.PlaylistManager.extra.FILENAME",
		EXTRA_STATUS = "com.elvenix.GeorgesWassouf.PlaylistManager.extra.STATUS",
		EXTRA_MAX_AGE_MILLISECS = "com.elvenix.GeorgesWassouf.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_PLAYLIST_ID = "com.elvenix.GeorgesWassouf.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_FILES_RES_ID = "com.elvenix.GeorgesWassouf.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.elvenix.GeorgesWassouf.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.elvenix.GeorgesWassouf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.elvenix.GeorgesWassouf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = "com.elvenix.GeorgesWassouf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String
		BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED", 
		BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED", 
		BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	// Name of the shared preferences holding the status of this service.
	private static final String PREFS_NAME =
		"com.elvenix.GeorgesWassouf.Audio282546.PlaylistManager";
	
	/**
	 * Static, so it is shared by every instance and outlives the service; EXPAND and SAVE read it,
	 * and LOAD and EXPAND replace it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	public Audio282546_PlaylistManager() {
		super("Audio282546_PlaylistManager");
	}

	/**
	 * Creates an intent for loading the .m3u file specified by
	 * filename, and immediately adds the associated extra
	 * information to it.
	 * 
	 * @param context Context to use in initializing the Intent.
	 * @param filename Name of the .m3u file to be loaded.
	 * @return Intent containing extra information about the .m3u
	 * 		file to be loaded.
	 */
	static Intent createLoadIntent(final Context context, 
			final String filename) {
		
		// Get an Intent object that can be handled by this service.
		final Intent intent = new Intent(ACTION_LOAD, null, 
				context, Audio282546_PlaylistManager.class);
		
		// Add the specified playlist filename as an Extra item to the Intent.
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// A maximum age of 0 turns off the staleness check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		
		// With 0 here a load is never rejected as stale; an intent lacking this extra gets the
		// one-day default used in onHandleIntent.
		return intent;
	}
	
	/**
	 * If the specified Playlist can be loaded by 
	 * Playlist.PlaylistLoader, returns a playlist created 
	 * using the information listed within it. Otherwise, 
	 * returns null.
	 * 
	 * @param uri File name of the playlist to load.
	 * @param maxAgeMs Maximum number of milliseconds that
	 * 		the data in a playlist can be older than. If it
	 * 		is older than this, the playlist will be 
	 * 		considered stale and the playlist will not
	 * 		be loaded. A value of 0 or less turns off
	 * 		this check.
	 * @return A fully-populated Playlist object, if the data
	 * 		in the specified uri can be loaded and isn't too
	 * 		old. Otherwise, returns null.
	 */
	private Playlist loadPlaylist(final String uri, 
			final long maxAgeMs) {

		Playlist playlist = null;
		// Kept in a field so onStartCommand and onDestroy can mark it CANCELLED while it reads.
		loader = new Playlist.PlaylistLoader();
		
		// If there are no problems with the initialized 
		//	loader, go ahead and have it load the playlist,
		//	as long as it isn't too stale.
		if (loader != null) {
			// FileNotFoundException must stay caught before IOException, its superclass, or the
			// NOT_FOUND branch would not compile.
			try {

				// Taken before open() so time spent opening does not add to the age.
				long now = System.currentTimeMillis();
				
				// Throws a FileNotFoundException if the 
				//	playlist file does not exist.
				loader.load(this, uri);
				
                // On cancel no status is set here and null is returned, so status stays LOADING
                // and the caller decides what to broadcast; a failure is ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
					
					final long age =
						now - loader.timestamp;
					
					// Example: now 100000, timestamp 40000 gives age 60000, which is stale for
					// maxAgeMs 30000; a negative age (timestamp in the future) is stale too.
					if ((maxAgeMs > 0)
						&& ((age < 0) || (age > maxAgeMs))) {
						
						// Playlist corresponding to uri exists, 
						//	but it is too old too use. 
						status = PlaylistStatus.STALE;
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.readPlaylist(this);
						status = PlaylistStatus.FRESH;
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends
						// BROADCAST_PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed()) {
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException fnfe) {
				// The associated playlist was not found. 
				//	Do nothing more in this method. 
				status = PlaylistStatus.NOT_FOUND;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ioe) {
				// Error loading associated playlist. 
				//	Print the stack trace. Let the caller figure
				//	out what to do next.
				ioe.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// If a playlist was loaded, the playlist will be non-null here.
		return playlist;
	}

	// Reads the status last stored by this service.
	static PlaylistStatus readStatus(
			final ContextWrapper contextWrapper) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final String key = "STATUS";
		
		// Get access to the shared preferences for this application.
		final SharedPreferences prefs = 
			contextWrapper.getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);

		if ((prefs != null) && (prefs.contains(key))) {
			// valueOf throws IllegalArgumentException if the stored text is not a current
			// PlaylistStatus name.
			status = PlaylistStatus.valueOf(
					prefs.getString(key,
							PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	// Set when the user has asked this service to
	//	stop what it's doing.
	private volatile boolean cancelled;
	
	// Used by the service when fetching the playlist.
	private volatile Playlist.PlaylistLoader loader;
	
	// Used by the service when expanding the playlist.
	private volatile Playlist.PlaylistExpander expander;
	
	// Used to send intents that inform the UI of this
	//	service's status, as well as the playlist this
	//	service is loading or expanding.
	private LocalBroadcastManager broadcastManager;

	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) 
				&& (filename != null) 
				&& (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a cancel arriving during a save marks this saving
			// loader.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null)
			{
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast an intent alerting the main UI that the playlist has
					//	now been saved.
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, 
						filename);
					broadcastManager.sendBroadcast(intent);
				} catch (final IOException e) {
					e.printStackTrace();
					status = PlaylistStatus.ERROR_SAVING;
				}
			}
		}
		else {
			// At a minimum either (a) there was no
			//	playlist specified or (b) no save filename
			//	was specified. Note the error.
			status = PlaylistStatus.ERROR_SAVING;
		}
		
		// Both failure paths above only set the field; this block persists the status and
		// broadcasts the error once. On success status is SAVED and nothing is sent.
		if (status == PlaylistStatus.ERROR_SAVING) {
			setStatus(status);

			// Broadcast an intent alerting the main UI that the
			//	playlist could not be saved.
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Keeps the field and the stored copy in step; commit() writes synchronously, so readStatus
	 * elsewhere sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;

		// Obtain access to the shared preferences for this activity.
		final SharedPreferences prefs = 
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null) {
			// Get an editor that lets us modify shared preferences
			//	 for this application.
			final SharedPreferences.Editor editor = 
				prefs.edit();

			if (editor != null) {
				final String key = "STATUS";
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status, so callers must set the status first; receivers tell the kind of
	 * failure apart by it.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// Broadcast an intent alerting the main UI that the
		//	current operation failed.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param currentPlaylist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio282546_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * These read the stored status, not the instance field, so they work from any ContextWrapper
	 * even when the service is not running.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) 
			|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) 
			|| (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
    public void onCreate() {
		super.onCreate();
		
		// Value used to broadcast status messages to other components 
		// 	that care about this processing (e.g., the UI that 
		//	displays the status).
		broadcastManager = 
			LocalBroadcastManager.getInstance(this);
    }
	
	/**
	 * A loader is not cancelled while SAVING, so destroying the service does not abort a save; an
	 * expander is cancelled regardless.
	 */
	@Override
	public void onDestroy() {
		// If the loader object is initialized and it is 
		//	busy reading a playlist file, have it cancel 
		//	that ASAP.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// If the expander object is initialized and it 
		//	is expanding a playlist, have it cancel that ASAP.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
    	
			if (ACTION_LOAD.equals(action)) {
				status = PlaylistStatus.LOADING;
				setStatus(PlaylistStatus.LOADING);

				// If provided in the Intent, set the filename to use 
				// 	for this concatenated playlist.
				final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
    	
				// Maximum age of the playlist, in milliseconds;
				//	defaults to one day.
				final long maxAgeMs = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);

                if ((filename == null) || ("".equals(filename))) {
					// Note the error.
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist loadedPlaylist =
							loadPlaylist(filename, maxAgeMs);

					// Checked after loading, so a cancel is reported even if a playlist was read.
					if (cancelled
						|| (loader != null) && (loader.isCancelled())
						|| ((expander != null) && (expander.isCancelled()))) {
						
						// User asked us to cancel, or at least one 
						//	activity in its processing was interrupted
						//	by being cancelled by the user. Don't act as if 
						//	it was successful.
						status = PlaylistStatus.CANCELLED_LOADING;
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
    		
						if (loadedPlaylist != null) {
							// Broadcast an intent alerting the main UI that the
							//	playlist is ready for display / playing.
							if (loadedPlaylist != null) {
								final Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers calling
								// getCurrentPlaylist() see the new playlist.
								setCurrentPlaylist(loadedPlaylist);
								localIntent.putExtra(EXTRA_FILENAME, 
									filename);
								localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(localIntent);
							}
						}
						else {
							// Send a broadcast indicating that this
							// 	playlist could not be read.
							final Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					
							// Include the status in the intent.
							localIntent.putExtra(EXTRA_STATUS, status.name());
							localIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(localIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				status = PlaylistStatus.EXPANDING;
				setStatus(PlaylistStatus.EXPANDING);
		
				// Read once so a later setCurrentPlaylist does not change the playlist
				// mid-expansion.
				final Playlist loadedPlaylist = currentPlaylist;

				if (loadedPlaylist == null) {
					// There is no playlist to expand. Note the error.
					status = PlaylistStatus.ERROR_EXPANDING;
					setStatus(status);
					broadcastError(null, null);
					return;
				}
						
				final String playlistId = loadedPlaylist.id;
		
				Playlist detailedPlaylist = null;
				
				// Get the ids of the string-array resources holding
				//	the files, titles, descriptions and types of the 
				//	tracks that the loaded playlist is expanded into.
				final int 
					filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
					
				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
						
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);

				final int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);

				// If provided in the Intent, get the filename to use 
				// 	for this concatenated playlist.
				final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
    	
				// initialize to false, then set it to 
				//	true below if saveAfterExpanding isChecked
				boolean saveAfterExpanding = false;
    				
				// A null filename passes this test, so the flag is still read; savePlaylist then
				// rejects the null name with ERROR_SAVING.
				if (!"".equals(filename)) {
					// Set saveAfterExpanding using the flag supplied
					//	in the intent.
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
			
				if (cancelled) {
					// User requested that we cancel our operations.
					status = PlaylistStatus.CANCELLED_EXPANDING;
					setStatus(status);
					broadcastError(null, 
						loadedPlaylist.id);
					return;
				}
				else {
					// Get access to this app's resources.
					final Resources resources = getResources();
		
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(
						loadedPlaylist.id,
						loadedPlaylist.title);
    					
						if (expander != null) {
							final String[]
								trackFiles = resources.getStringArray(filesResId),
								trackTitles = resources.getStringArray(titlesResId),
								trackDescriptions = resources.getStringArray(descriptionsResId),
								trackTypes = resources.getStringArray(trackTypesResId);

							// Set values inside the local PlaylistExpander object, 
							//	using values from the top-level playlist object we 
							//	loaded earlier.
							expander.creator = loadedPlaylist.creator;
							expander.info = loadedPlaylist.info;
							expander.annotation = loadedPlaylist.annotation;
							expander.image = loadedPlaylist.image;
		
							detailedPlaylist = 
								expander.addTracks(
									trackFiles,
									trackTitles, 
									trackDescriptions,
									trackTypes)
								.build();
						}
					}
				}
    			
				// Tested before the result, so a cancelled expansion is never reported as expanded
				// even if it returned a playlist.
				if ((expander != null) && (expander.isCancelled())) {
					// The expansion was cancelled.
					status = PlaylistStatus.CANCELLED_EXPANDING;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (detailedPlaylist != null) {
					status = PlaylistStatus.EXPANDED;
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(detailedPlaylist);
					
					// Broadcast an intent alerting the main UI that the
					//	playlist has been expanded.
					if (detailedPlaylist != null) {
						final Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one before the broadcast, and
						// it is the one saved below.
						setCurrentPlaylist(detailedPlaylist);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, detailedPlaylist.id);
						broadcastManager.sendBroadcast(localIntent);
				
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast; its SAVING and SAVED or
							// ERROR_SAVING statuses overwrite EXPANDED.
							savePlaylist(detailedPlaylist, filename);
						}
					} // detailedPlaylist not null, so no ERROR_EXPANDING
				}
				else {
					// The playlist could not be expanded. Note the error.
					status = PlaylistStatus.ERROR_EXPANDING;

					setStatus(status);

					// Broadcast an intent alerting the main UI that the
					//	playlist could not be expanded.
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				status = PlaylistStatus.SAVING;
				setStatus(PlaylistStatus.SAVING);

				// Get the playlist object we'll be
				//	writing to disk; 
				final Playlist loadedPlaylist = currentPlaylist;

				// If provided in the Intent, get the filename to use 
				// 	for this concatenated playlist.
				final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	} // onHandleIntent()

	/**
	 * Cancel is handled here on the main thread because onHandleIntent takes intents one at a
	 * time; a queued cancel would only run after the current work ends.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			// If this is a Cancel intent, handle it here.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// The user has asked us to stop what we're doing. 
				//	Since we could be doing lots of different things, 
				//	set the cancel flag to true here, then have 
				//	whatever we're doing at the moment read it.
				cancelled = true;
								
				if (loader != null) {
					// If the loader object is initialized, have it 
					//	cancel reading a playlist file ASAP.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				// If the expander object is initialized, have 
				//	it cancel expanding a playlist ASAP.
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The cancel intent still goes to super and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
