/*
 * Keeps the map of cached audio entries for the currently selected cache file, and drives the
 * worker services that download, save, load and update those entries. Downloads begin in
 * download(), which counts them in activeDownloads and pendingDownloads and runs the service in
 * the foreground. Results come back as local broadcasts, which the four inner receivers turn into
 * map updates and AudioCache broadcasts for clients. When the count of running downloads drops to
 * zero, the map is saved if it changed and the foreground notification is removed. Saves and loads
 * are tracked by file name, and a queued load waits for the running save to end. The static
 * cacheMaps registry passes maps to the workers by file name.
 */
package com.elvenix.GeorgesWassouf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheBinding
{
	/**
	 * Name of the cache file whose map is current. It is stamped on outgoing downloader intents,
	 * and broadcasts carrying the same name count as this service's own. It stays empty until
	 * selectFile or switchCache sets it.
	 */
	private String currentFileName = "";
	/**
	 * Set on every forwarded status change and after a successful load. hasChangedSinceSave
	 * compares it with lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Moves forward only when the saver reports SAVED for pendingSaveName. Failed or cancelled
	 * saves leave it alone, so the map still counts as changed.
	 */
	private long lastSaveTime;
	private long saveStartTime;
	/**
	 * When non-empty, a load that the saver receiver starts once the running save has ended.
	 * startLoader clears it when it starts that same name.
	 */
	private String pendingLoadName = "";
	/**
	 * File being saved right now, or empty. startSaver drops a second save of the same name while
	 * it is set. Saver results count only when their FILENAME equals this value.
	 */
	private String pendingSaveName;
	/**
	 * File a plain load is running for. startLoader refuses to start this name again. Loader
	 * CANCELLED, ERROR and FILE_NOT_FOUND results are handled only when they match it.
	 */
	private String loadingFileName;
	/**
	 * Number of downloads started by download() that have not finished yet. It is lowered only for
	 * URLs still pending, and it is clamped at zero. Reaching zero triggers saveCurrent and
	 * stopForeground.
	 */
	private int activeDownloads;
	/**
	 * URLs whose downloads are in flight. The field is set back to null instead of being left as
	 * an empty set, so every reader goes through isPending or checks for null.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Static registry of maps by cache file name, shared by every instance of this service.
	 * putCacheMap creates it the first time a map is stored.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * All four receivers are registered in onCreate only while null, and set back to null in
	 * onDestroy after they are unregistered.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	LocalBroadcastManager broadcastManager;

	/**
	 * Handles FileDownloader broadcasts. An event is acted on when its AUDIO_CACHE_FILENAME equals
	 * currentFileName, or when the current map reports the URL as available. Otherwise only a
	 * DOWNLOADED event is passed on, to the updater for the file it names.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean mine = false;

			String action = intent.getAction();
			String taskFileName = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.AUDIO_CACHE_FILENAME");
			if (taskFileName != null && taskFileName.equals(currentFileName)) {
				mine = true;
			}

			// The URL goes into pendingDownloads here as well as in download(). The set ignores
			// duplicates, so a URL started by this service is held only once.
			if ("com.elvenix.GeorgesWassouf.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (mine || cacheMap.isAvailable(fromUri)) {
						String toPath = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.TO_PATH");
						cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
						addPendingDownload(fromUri);
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.elvenix.GeorgesWassouf.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.elvenix.GeorgesWassouf.extra.FROM_URI", fromUri);
						downloadingIntent.putExtra("com.elvenix.GeorgesWassouf.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}
			// Marks the entry as cached and downloaded, runs the autoplay PendingIntent if one was
			// sent along, and tells clients. The running count is lowered only when the event is
			// this service's own or the URL was pending.
			if ("com.elvenix.GeorgesWassouf.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (mine || cacheMap.isAvailable(fromUri)) {
						String toPath = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.TO_PATH");
						cacheMap.setCached(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						if (intent.getBooleanExtra("com.elvenix.GeorgesWassouf.extra.AUTOPLAY", false)) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.elvenix.GeorgesWassouf.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								// A CanceledException is swallowed so that a cancelled autoplay
								// intent cannot stop the bookkeeping that follows.
								try {
									pendingIntent.send();
								}
								catch (PendingIntent.CanceledException cancel) { }
							}
						}
						// Read before the URL leaves pendingDownloads, because isPending is false
						// once it is removed. Example: activeDownloads 1 with the URL pending
						// gives 0, so the map is saved and the notification removed. An own event
						// with nothing pending still lowers the count, and the clamp keeps it at
						// 0.
						boolean adjustCount = mine || isPending(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						if (adjustCount) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
					// This runs even when the block above has already updated the current map for
					// an available URL. In that case the URL is recorded both here and in the file
					// named by the event.
					if (!mine) {
						String toPath = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.TO_PATH");
						// The download belongs to another cache file: let the updater record it there
						if (taskFileName != null && !taskFileName.isEmpty() &&
								fromUri != null && !fromUri.isEmpty() &&
								toPath != null && !toPath.isEmpty()) {
							// Every extra of the original event, including autoplay, is copied
							// over. The file name, key and path extras are then written
							// explicitly. It is started through ContextCompat so that it runs as a
							// foreground service on newer Android versions.
							Intent updaterIntent = new Intent("com.elvenix.GeorgesWassouf.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
								updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("com.elvenix.GeorgesWassouf.extra.AUDIO_CACHE_FILENAME", taskFileName);
							updaterIntent.putExtra("com.elvenix.GeorgesWassouf.extra.KEY", fromUri);
							updaterIntent.putExtra("com.elvenix.GeorgesWassouf.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if ("com.elvenix.GeorgesWassouf.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (mine || cacheMap.isAvailable(fromUri)) {
						long progressBytes = intent.getLongExtra("com.elvenix.GeorgesWassouf.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.elvenix.GeorgesWassouf.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.TO_PATH");
						String fileName = "";
						// Shows only the last path segment, checking '/' before '\\'. For example,
						// "/x/cache/a.mp3" becomes "a.mp3", and a path with no separator is shown
						// whole.
						if (toPath != null) {
							fileName = toPath;
							int i = toPath.lastIndexOf('/');
							if (i < 0)
								i = toPath.lastIndexOf('\\');
							if (i >= 0) {
								fileName = toPath.substring(i + 1);
							}
						}
						Notification notification = getNotificationBuilder()
								.setContentText(fileName)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();
						// Uses the same id that download() passes to startForeground, so this
						// replaces the foreground notification instead of adding another.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.elvenix.GeorgesWassouf.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (mine || cacheMap.isAvailable(fromUri)) {
						// The status is set even for a second report of the same cancellation.
						// Only the count bookkeeping below is guarded.
						cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
						// A cancelled running download is reported twice (and may report an ERROR
						// between), so only the URL still pending lowers the count.
						boolean adjustCount = isPending(fromUri);
						if (adjustCount) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.elvenix.GeorgesWassouf.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (mine || cacheMap.isAvailable(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
						// A message sent with the event is passed on with the URL as FILE. Without
						// one, the generic error with an empty FILE is sent.
						String errorMessage = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.elvenix.GeorgesWassouf.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.elvenix.GeorgesWassouf.extra.ERROR_MESSAGE", errorMessage);
							errorIntent.putExtra("com.elvenix.GeorgesWassouf.extra.FILE", fromUri);
							broadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}
						boolean adjustCount = isPending(fromUri);
						if (adjustCount) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results for pendingSaveName only. Each outcome, whether saved,
	 * cancelled or failed, ends the save and then starts any load that was queued behind it.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.elvenix.GeorgesWassouf.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveName)) {
					// Stamped with the time the save started, once it completes, so changes made
					// while it ran still count; hasChangedSinceSave compares against this value.
					lastSaveTime = saveStartTime;
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.elvenix.GeorgesWassouf.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.elvenix.GeorgesWassouf.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);
					pendingSaveName = "";
					// startLoader already clears pendingLoadName when it starts that name. This
					// clear also covers the case where startLoader refused because a load of that
					// name was already running.
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						startLoader(pendingLoadName);
						pendingLoadName = "";
					}
				}
			}
			else if ("com.elvenix.GeorgesWassouf.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveName)) {

					// lastSaveTime stays the same here, so the map still counts as changed and the
					// next saveCurrent tries again.
					broadcastCancelled(filename);
					pendingSaveName = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						startLoader(pendingLoadName);
						pendingLoadName = "";
					}
				}
			}
			else if ("com.elvenix.GeorgesWassouf.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveName)) {
					broadcastError();
					pendingSaveName = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						startLoader(pendingLoadName);
						pendingLoadName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads that FileDownloaderReceiver passed on for
	 * another cache file. They are matched by key against pendingDownloads, not by file name.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.elvenix.GeorgesWassouf.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.PATH");
					if (intent.getBooleanExtra("com.elvenix.GeorgesWassouf.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.elvenix.GeorgesWassouf.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException cancel) { }
						}
					}
					boolean adjustCount = isPending(key);
					if (adjustCount) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
					}
					// DOWNLOADED is broadcast even when the key was not pending. Only the count
					// change depends on pendingDownloads.
					broadcastDownloaded(key, path);
					if (adjustCount) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.elvenix.GeorgesWassouf.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.KEY");
				if (key != null && key.length() > 0) {
					boolean adjustCount = isPending(key);
					if (adjustCount) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.elvenix.GeorgesWassouf.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.KEY");
				if (key != null && key.length() > 0) {
					boolean adjustCount = isPending(key);
					if (adjustCount) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results in two modes. A MERGE_AND_DELETE load, started by
	 * mergeAndDelete, folds another file's map into the current one and deletes that file. A plain
	 * load brings in the map for currentFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.elvenix.GeorgesWassouf.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.elvenix.GeorgesWassouf.extra.MERGE_AND_DELETE", false);
				if (filename != null && filename.length() > 0) {
					if (mergeAndDelete) {
						boolean success = false;
						if (filename.length() > 0) {
							if (!filename.equals(currentFileName)) {
								// Uses whatever map is registered under the loaded file's name. If
								// none is registered, success stays false and no LOADED broadcast
								// is sent.
								AudioCacheMap loadedMap = AudioCacheService.getCacheMap(filename);
								if (loadedMap != null) {

									if (loadedMap != null) {
										loadedMap.deleteListener = cacheListener;
										loadedMap.statusListener = statusForwarder;
										// The current map is merged into the loaded one. The
										// loaded map then becomes current and is registered under
										// currentFileName, so the next save writes the merged
										// entries to the current file.
										if (loadedMap != cacheMap && cacheMap != null) {
											loadedMap.merge(cacheMap);
										}
										cacheMap = loadedMap;
										AudioCacheService.putCacheMap(currentFileName, cacheMap);
									}

									// The merged cache file is no longer needed
									File file = getFileStreamPath(filename);
									final String filePath = file.getAbsolutePath();
									if (file.exists()) {
										DeleteFileTask task = new DeleteFileTask(
												new DeleteFileTask.DeleteCallback() {
													@Override
													public void onComplete(boolean deleted) {
													}
												}
										);
										// The deletion runs in the background, and its outcome is
										// ignored by the empty callback.
										task.execute(filePath);
									}

									// The marker stops mergeAndDelete from asking for this file
									// again. Removing the registry entry drops the map's old name.
									markNotFound(AudioCacheService.this, filename);
									if (cacheMaps != null) {
										cacheMaps.remove(filename);
									}
									success = true;
								}
							}
						}
						if (success) {
							// Stamping the change time makes hasChangedSinceSave true, so the
							// merged map is written at the next saveCurrent.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFileName)) {
						// loadingFileName is cleared only after this call. If no map is
						// registered, the startLoader inside switchCache sees the same name and
						// starts no second load. A LOADED event for a file other than
						// currentFileName is ignored.
						switchCache(filename, true);
						if (filename.equals(pendingLoadName)) {
							pendingLoadName = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFileName = "";
					}
				}
			}
			else if ("com.elvenix.GeorgesWassouf.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			}
			else if ("com.elvenix.GeorgesWassouf.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.elvenix.GeorgesWassouf.extra.MERGE_AND_DELETE", false);
				// For a merge, a missing file is marked so that it is not retried. For a plain
				// load, the missing file is reported as a generic error.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
			else if ("com.elvenix.GeorgesWassouf.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.elvenix.GeorgesWassouf.extra.MERGE_AND_DELETE", false);
				// Merge-mode errors are dropped without a broadcast and without the not-found
				// marker, so a later mergeAndDelete may try that file again.
				if (!mergeAndDelete) {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * An optional listener that is called after statusForwarder's broadcast, for each status
	 * change.
	 */
	private CacheBinding.StatusListener statusListener;
	/**
	 * Attached to every map made current. Each status change marks the map as unsaved through
	 * lastChangeTime and is broadcast as STATUS_CHANGE, carrying the state's enum name and the key
	 * as FILE.
	 */
	private CacheBinding.StatusListener statusForwarder = new CacheBinding.StatusListener()
	{
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState status)
		{
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.elvenix.GeorgesWassouf.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.elvenix.GeorgesWassouf.extra.STATUS", status.name());
			intent.putExtra("com.elvenix.GeorgesWassouf.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Turns a map's delete result into a DELETED broadcast, or into an ERROR broadcast with the
	 * formatted unable_to_delete_file message for the path.
	 */
	private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onDelete(String key, String path, boolean success)
		{
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Java runs instance initializers in textual order, so cacheListener has to be declared above
	 * this line or the map would get a null listener. onDestroy sets the field to null, which is
	 * why the members below check it.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(cacheListener);

	/**
	 * A null map removes the entry for that name. A null or empty name is ignored.
	 */
	public static void putCacheMap(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(filename, map);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, for an unknown name, or before any map has been
	 * stored.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		AudioCacheMap result = null;
		if (filename != null && filename.length() > 0) {
			if (cacheMaps != null) {
				result = cacheMaps.get(filename);
			}
		}
		return result;
	}

	/**
	 * Saves only if something changed since the last completed save. An empty currentFileName
	 * makes startSaver do nothing.
	 */
	private void saveCurrent() {
		boolean changed = hasChangedSinceSave();
		if (changed) {
			startSaver(currentFileName, cacheMap);
		}
	}

	/**
	 * Writes the "notfound_" + filename flag in the private "AudioCacheService" preferences, which
	 * mergeAndDelete reads back. apply() writes it asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs =
					context.getSharedPreferences("AudioCacheService",
							Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Registers the map under the file name before starting AudioCacheSaver as a foreground
	 * service, since the intent carries only the name. Example: while "a" is saving, another save
	 * of "a" is dropped. A save of "b" starts and replaces pendingSaveName, so the later result
	 * for "a" no longer matches.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0 && cacheMap != null) {
			if (!filename.equals(pendingSaveName)) {
					Intent intent = new Intent(this, AudioCacheSaver.class);
					AudioCacheService.putCacheMap(filename, cacheMap);
					intent.putExtra("com.elvenix.GeorgesWassouf.extra.FILENAME", filename);
					pendingSaveName = filename;
					saveStartTime = System.currentTimeMillis();
					ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * When a map is registered for the name, it becomes current with both listeners attached, and
	 * with adjustCacheMap the previous map is merged into it first. currentFileName is updated in
	 * both branches.
	 */
	private void switchCache(String filename, boolean adjustCacheMap) {
		AudioCacheMap audioMap = AudioCacheService.getCacheMap(filename);
		// No map is known for this file yet, so start from a placeholder and load the file: the
		// current map when it is to be merged, else an empty one. The loaded data arrives through
		// the LOADED broadcast.
		if (audioMap == null) {
			if (!adjustCacheMap)
				cacheMap = new AudioCacheMap(cacheListener);
			cacheMap.statusListener = statusForwarder;
			// The placeholder is registered under the new name before the load starts.
			AudioCacheService.putCacheMap(filename, cacheMap);
			startLoader(filename);
		} else {
			audioMap.deleteListener = cacheListener;
			audioMap.statusListener = statusForwarder;
			if (adjustCacheMap && cacheMap != null && audioMap != cacheMap)
				audioMap.merge(cacheMap);
			cacheMap = audioMap;
		}
		currentFileName = filename;
	}

	/**
	 * A strict comparison, so equal stamps count as unchanged. For example, a change and a save
	 * both at 1000 ms give false.
	 */
	private boolean hasChangedSinceSave()
	{
		return (lastChangeTime > lastSaveTime);
	}

	private NotificationManager notificationManager;

	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Built once and reused, on the "audio_cache" channel that onCreate creates on Android O and
	 * later. Values set by one caller, such as the progress bar, stay on the builder for later
	 * builds.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Created lazily, because the receivers set the field back to null once it empties.
	 */
	private void addPendingDownload(String url)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(url);
	}

	/**
	 * Saves without the changed check, though startSaver's name and pending checks still apply.
	 */
	private void saveCache(String filename)
	{
		startSaver(filename, cacheMap);
	}

	/**
	 * The FILE extra is empty and no message is attached.
	 */
	void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.elvenix.GeorgesWassouf.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elvenix.GeorgesWassouf.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastErrorMessage(String fileName, String err)
	{
		Intent intent = new Intent();
		intent.setAction("com.elvenix.GeorgesWassouf.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elvenix.GeorgesWassouf.extra.ERROR_MESSAGE", err);
		intent.putExtra("com.elvenix.GeorgesWassouf.extra.FILE", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The name travels under FILENAME here, while the error broadcasts use FILE.
	 */
	void broadcastCancelled(String key)
	{
		Intent intent = new Intent();
		intent.setAction("com.elvenix.GeorgesWassouf.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elvenix.GeorgesWassouf.extra.FILENAME", key);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastLoaded(String key)
	{
		Intent intent = new Intent();
		intent.setAction("com.elvenix.GeorgesWassouf.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elvenix.GeorgesWassouf.extra.FILENAME", key);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.elvenix.GeorgesWassouf.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elvenix.GeorgesWassouf.extra.FROM_URI", key);
		intent.putExtra("com.elvenix.GeorgesWassouf.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloaded(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.elvenix.GeorgesWassouf.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elvenix.GeorgesWassouf.extra.FROM_URI", key);
		intent.putExtra("com.elvenix.GeorgesWassouf.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Starts AudioCacheLoader as an ordinary service. Its outcome comes back through
	 * AudioCacheLoaderReceiver, which compares against loadingFileName.
	 */
	void startLoader(String filename)
	{
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.elvenix.GeorgesWassouf.extra.FILENAME", filename);
			loadingFileName = filename;
			startService(intent);
			if (filename.equals(pendingLoadName)) {
				pendingLoadName = "";
			}
		}
	}

	/**
	 * False when nothing is pending or when the URL is null.
	 */
	boolean isPending(String url)
	{
		return ((pendingDownloads != null && url != null) && pendingDownloads.contains(url));
	}


	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder around this service instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The broadcast manager is obtained first, because the receiver registrations below and
		// the listeners use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkUtils.init(this);
		AudioCacheMap.init(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// The channel must exist on Android O and later before a notification can be posted on
		// "audio_cache". It is low importance, hidden on the lock screen, and has no badge, lights
		// or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
			);

			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The field initializer has already made a map. This replaces it only if it is null or the
		// shared EMPTY instance.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(cacheListener);
		}
		cacheMap.statusListener = statusForwarder;

		if (downloaderReceiver == null) {
			// We are interested only in these file downloader events in this service
			IntentFilter downloaderIntentFilter = new IntentFilter("com.elvenix.GeorgesWassouf.FileDownloader.broadcast.DOWNLOADED");
			downloaderIntentFilter.addAction("com.elvenix.GeorgesWassouf.FileDownloader.broadcast.DOWNLOADING");
			downloaderIntentFilter.addAction("com.elvenix.GeorgesWassouf.FileDownloader.broadcast.PROGRESS");
			downloaderIntentFilter.addAction("com.elvenix.GeorgesWassouf.FileDownloader.broadcast.CANCELLED");
			downloaderIntentFilter.addAction("com.elvenix.GeorgesWassouf.FileDownloader.broadcast.ERROR");
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
		}

		if (saverReceiver == null) {
			// We are interested only in these cache saver events in this service
			IntentFilter saverIntentFilter = new IntentFilter("com.elvenix.GeorgesWassouf.AudioCacheSaver.broadcast.SAVED");
			saverIntentFilter.addAction("com.elvenix.GeorgesWassouf.AudioCacheSaver.broadcast.CANCELLED");
			saverIntentFilter.addAction("com.elvenix.GeorgesWassouf.AudioCacheSaver.broadcast.ERROR");
			saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
				// Registering fresh means no save result can be pending yet, so the name is reset.
				pendingSaveName = "";
			}
		}

		if (loaderReceiver == null) {
			// We are interested only in these cache loader events in this service
			IntentFilter loaderIntentFilter = new IntentFilter("com.elvenix.GeorgesWassouf.AudioCacheLoader.broadcast.LOADED");
			loaderIntentFilter.addAction("com.elvenix.GeorgesWassouf.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderIntentFilter.addAction("com.elvenix.GeorgesWassouf.AudioCacheLoader.broadcast.CANCELLED");
			loaderIntentFilter.addAction("com.elvenix.GeorgesWassouf.AudioCacheLoader.broadcast.ERROR");
			loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			// We are interested only in these cache updater events in this service
			IntentFilter updaterIntentFilter = new IntentFilter("com.elvenix.GeorgesWassouf.AudioCacheUpdater.broadcast.SAVED");
			updaterIntentFilter.addAction("com.elvenix.GeorgesWassouf.AudioCacheUpdater.broadcast.CANCELLED");
			updaterIntentFilter.addAction("com.elvenix.GeorgesWassouf.AudioCacheUpdater.broadcast.ERROR");
			updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
			}
		}

	}

	@Override
	public void onDestroy() {
		// Receivers are removed before the final save, so this instance never sees that save's
		// result. The map stays registered in the static cacheMaps after this service is gone.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveCurrent();

		// The listeners are detached so a map still held in the static registry cannot call back
		// into this destroyed service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind for later clients instead of onBind.
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_NOT_STICKY: the system does not restart the service after killing it just to
		// redeliver a command.
		int result = START_NOT_STICKY;
		String filename;
		final String action = intent.getAction();
		if (action.equals("com.elvenix.GeorgesWassouf.AudioCache.action.START")) {
		} else if (action.equals("com.elvenix.GeorgesWassouf.AudioCache.action.SAVE_CACHE")) {
			filename = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.FILENAME");
			// SAVE_CACHE and LOAD_CACHE fall back to the current file when no name is given. With
			// ONLY_IF_CHANGED set, an unchanged map is not saved.
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				filename = currentFileName;
			boolean onlyIfChanged = intent.getBooleanExtra("com.elvenix.GeorgesWassouf.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasChangedSinceSave())
				saveCache(filename);
		} else if (action.equals("com.elvenix.GeorgesWassouf.AudioCache.action.LOAD_CACHE")) {
			filename = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				filename = currentFileName;
			startLoader(filename);
		} else if (action.equals("com.elvenix.GeorgesWassouf.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.elvenix.GeorgesWassouf.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.elvenix.GeorgesWassouf.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.elvenix.GeorgesWassouf.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.elvenix.GeorgesWassouf.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.elvenix.GeorgesWassouf.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.FROM_URI");
			deleteCached(fromUri);
		}
		return result;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void updateProgress(String key, int pct) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, pct);
		}
	}

	@Override
	public void setStatus(String key, CacheItem.CacheState status) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}

	@Override
	public void setCacheFlag(String url, boolean cached) {
		if (cacheMap != null) {
			cacheMap.setCached(url, cached);
		}
	}

	@Override
	public void mergeAndDelete(String filename) {
		// Files already marked not found, and the current file, are skipped. The loader is started
		// directly rather than through startLoader, so loadingFileName is left alone and the
		// result goes to the merge branch of AudioCacheLoaderReceiver.
		if (filename.length() > 0) {
			boolean before = false;
			if (filename.length() > 0) {
				SharedPreferences prefs =
						getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null) {
					before = prefs.getBoolean("notfound_" + filename, false);
				}
			}
			if (!before && !filename.equals(currentFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.elvenix.GeorgesWassouf.extra.FILENAME", filename);
				intent.putExtra("com.elvenix.GeorgesWassouf.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	@Override
	public void selectFile(String filename) {
		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(currentFileName)) {
					return;
				}
				if (currentFileName == null || currentFileName.length() <= 0) {
					switchCache(filename, true);
					return;
				}
				AudioCacheService.putCacheMap(currentFileName, cacheMap);
				saveCache(currentFileName);
			}
			switchCache(filename, false);
		}
	}

	@Override
	public boolean queueDownload(String url)
	{
		// Plain request: no overwrite, no autoplay.
		return download(url, false, false, null);
	}

	@Override
	public void cancelDownload(String url)
	{
		// Only QUEUED or DOWNLOADING entries are cancelled. The outcome comes back as a
		// FileDownloader CANCELLED broadcast and is handled in FileDownloaderReceiver.
		if (cacheMap != null && url != null && url.length() > 0) {
			CacheItem.CacheState status = cacheMap.getStatus(url);
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.elvenix.GeorgesWassouf.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.elvenix.GeorgesWassouf.extra.FROM_URI", url);
				intent.putExtra("com.elvenix.GeorgesWassouf.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.elvenix.GeorgesWassouf.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true when the URL is already pending, when a download was started, or when the file
	 * is already on disk. It returns false for a missing map or URL, or when offline. Example: an
	 * entry whose file is gone from disk counts as not in cache and is downloaded again.
	 */
	public boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if (isPending(url)) {
			return true;
		}

		boolean result = false;
		if (cacheMap != null && url != null && url.length() > 0) {
			boolean inCache = false;
			String requestPath = null;
			if (!overwrite && cacheMap.contains(url)) {
				requestPath = cacheMap.getLocalPath(url);
				File file = new File(requestPath);
				inCache = file.exists();
			}
			if (!inCache) {
				if (NetworkUtils.isOnline()) {
					Notification notification = getNotificationBuilder()
							.setContentText("")
							.build();

					// The count goes up before the service enters the foreground, and it stays
					// there until the count returns to zero in one of the receivers.
					activeDownloads++;
					startForeground(R.id.audio_download_notification, notification);
					cacheMap.setStatus(url, CacheItem.CacheState.QUEUED);
					File dir = new File(cacheMap.getDirectory());
					dir.mkdirs();
					// A new local path is generated and stored before the intent reads it back
					// through getLocalPath.
					String path = cacheMap.generatePath(url);
					cacheMap.setPath(url, path);
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.elvenix.GeorgesWassouf.extra.FROM_URI", url);
					intent.putExtra("com.elvenix.GeorgesWassouf.extra.TO_PATH", cacheMap.getLocalPath(url));
					intent.putExtra("com.elvenix.GeorgesWassouf.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.elvenix.GeorgesWassouf.extra.AUTOPLAY", autoplay);
					intent.putExtra("com.elvenix.GeorgesWassouf.extra.AUDIO_CACHE_FILENAME", currentFileName);
					intent.putExtra("com.elvenix.GeorgesWassouf.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null)
						intent.putExtra("com.elvenix.GeorgesWassouf.extra.AUTOPLAY_INTENT", autoplayIntent);
					intent.putExtra("com.elvenix.GeorgesWassouf.extra.OVERWRITE", false);
					// Gives the downloader a list of MIME types to reject.
					ArrayList<String> badTypes = new ArrayList<String>();
					badTypes.add("text/html");
					intent.putStringArrayListExtra("com.elvenix.GeorgesWassouf.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
					startService(intent);
					// Added after the downloader has been started. The later DOWNLOADING broadcast
					// adds the same URL again, and the set ignores it.
					addPendingDownload(url);
					result = true;
				}
			} else {
				// Already on disk: the entry is marked READY and clients get ALREADY_IN_CACHE with
				// the existing path.
				cacheMap.setStatus(url, CacheItem.CacheState.READY);
				Intent intent = new Intent();
				intent.setAction("com.elvenix.GeorgesWassouf.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.elvenix.GeorgesWassouf.extra.FROM_URI", url);
				intent.putExtra("com.elvenix.GeorgesWassouf.extra.TO_PATH", requestPath);
				broadcastManager.sendBroadcast(intent);
				result = true;
			}
		}
		return result;
	}

	@Override
	public boolean deleteCached(String url)
	{
		boolean result = false;
		if (cacheMap != null && url != null && url.length() > 0) {
			if (NetworkUtils.isOnline()) {
				if (cacheMap.contains(url)) {
					final String path = cacheMap.getLocalPath(url);
					if (path != null && path.length() > 0) {
						File file = new File(path);
						if (file.exists()) {
							// The callback may run after onDestroy has dropped cacheMap.
							final AudioCacheMap map = cacheMap;
							DeleteFileTask task = new DeleteFileTask(
									new DeleteFileTask.DeleteCallback() {
										@Override
										public void onComplete(boolean deleted) {
											if (deleted) {
												map.setCached(url, false);
												map.setStatus(url, CacheItem.CacheState.READY);
												broadcastDeleted(url, path);
											} else {
												broadcastErrorMessage(url,
														getString(R.string.unable_to_delete_file, path));
											}
										}
									}
							);
							task.execute(path);
						} else {
							// The file is already gone, so the entry is cleared right away without
							// a background task.
							cacheMap.setCached(url, false);
							cacheMap.setStatus(url, CacheItem.CacheState.READY);
						}
					}
					result = true;
				}
			}
		}
		return result;
	}

	@Override
	public CacheItem getItem(String url)
	{
		// After onDestroy this returns CacheItem.empty() rather than null.
		CacheItem result = null;
		if (cacheMap != null) {
			result = cacheMap.getItem(url);
		} else {
			result = CacheItem.empty();
		}
		return result;
	}

	@Override
	public boolean isAvailable(String url)
	{
		boolean result = false;
		if (cacheMap != null) {
			result = cacheMap.isAvailable(url);
		}
		return result;
	}

	@Override
	public boolean isInCache(String url)
	{
		boolean result = false;
		if (cacheMap != null) {
			// Checks only the map entry. Unlike download(), it does not look for the file on disk.
			result = cacheMap.contains(url);
		}
		return result;
	}

	@Override
	public String getLocalPath(String url)
	{
		// Returns an empty string once the map has been cleared by onDestroy.
		String result = "";
		if (cacheMap != null) {
			result = cacheMap.getLocalPath(url);
		}
		return result;
	}
}
