/*
 * IntentService that saves one in-memory cache map to its file and reports the outcome by local
 * broadcast. It also builds the foreground notification that the other cache services reuse. The
 * map is looked up in AudioCacheService by the requested file name, so it must be published under
 * that exact name before the save is asked for. Otherwise the file is left untouched.
 */
package com.elvenix.GeorgesWassouf;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService published under FILENAME to that private file. Answers
 * SAVED, CANCELLED (no map under that name) or ERROR, with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification the cache file services show while they run in the foreground. */
    static Notification getForegroundNotification(Context context) {
        // Posts on the "audio_cache" channel, which on Android 8 and later must already exist for
        // the notification to show.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService
        startForeground(R.id.audio_cache_saver_notification, getForegroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Starts as CANCELLED, so a missing map skips the save and still gets an answer.
        String result = "CANCELLED";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcastIntent = new Intent("com.elvenix.GeorgesWassouf.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras are copied so receivers can match the answer to its file.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
