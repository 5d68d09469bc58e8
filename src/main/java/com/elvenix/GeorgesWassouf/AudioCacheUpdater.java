/*
 * Marks one downloaded file in a cache map and saves that map. It prefers the map
 * AudioCacheService already holds, falls back to reading the file, and starts an empty map when
 * there is no file. Path, cached flag and DOWNLOADED status are written before the save, and the
 * status change reaches the map's statusListener at once. It shares its foreground notification
 * with AudioCacheSaver.
 */
package com.elvenix.GeorgesWassouf;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the
 * published map of that name, else the file) and saves that file. Answers SAVED or ERROR with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT ...).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.getForegroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.KEY");
        String path = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // Using the published map keeps the change visible to whoever holds it; a map read
            // from the file is private to this call.
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // With no file yet, the saved map holds only this entry.
                    map = new AudioCacheMap(null);
                }
            }
            // setPath keeps only the file's name, so PATH has to lie in the cache directory for
            // getLocalPath to find it again.
            map.setPath(key, path);
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.elvenix.GeorgesWassouf.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras such as AUTOPLAY and AUTOPLAY_INTENT pass through untouched for the receiver.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
