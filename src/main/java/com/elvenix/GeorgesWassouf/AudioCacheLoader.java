/*
 * Requests run one at a time on the IntentService worker thread. Each loads one cache map file and
 * publishes the map through AudioCacheService.putCacheMap before the broadcast is sent. That way a
 * receiver of LOADED can fetch the map at once by the same file name.
 */
package com.elvenix.GeorgesWassouf;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file FILENAME and publishes its map with AudioCacheService.putCacheMap
 * before it answers LOADED, FILE_NOT_FOUND or ERROR, with the request's extras (FILENAME,
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.FILENAME");
        String result;
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.elvenix.GeorgesWassouf.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all request extras lets the receiver tell which file the answer is for.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
